/*
 * Splits, joins and quotes strings as delimited lists, and also offers small character tests and
 * UTF-8 decoding. joinWithSpace quotes each entry through escapedListEntry. splitStringOnSpace can
 * then split that result back: it calls listFromString with quote handling, and unescapedListEntry
 * undoes the quoting for each value. listFromString with SplitFlags is the core splitter, and its
 * other overloads only turn their arguments into flags.
 */
package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class StringUtils {
	public enum SplitFlags {
		HandleQuotes,
		KeepEmptyValues
	}

	/**
	 * s must not be null, because calling length() on null throws NullPointerException.
	 */
	public static boolean isEmpty(String s) {
		return s.length() == 0;
	}

	public static char lower(char c) {
		if (isAlpha(c) && (c >= 'A') && (c <= 'Z')) {
			// Subtracting -32 adds 32, which maps an ASCII capital to its lowercase form: 'A' (65)
			// becomes 'a' (97). Any other character is returned unchanged.
			return (char) (c - -32);
		} else {
			return c;
		}
	}

	public static String join(Collection<String> coll, String glue) {
		if (coll == null)
			return "";
		if (coll.isEmpty())
			return "";

		StringBuilder builder = new StringBuilder();
		for (String s : coll) {
			builder.append(s);
			builder.append(glue);
		}
		String result = builder.toString();
		// Each element was followed by glue, so the trailing glue is cut off. For example,
		// ["a","b"] with "," builds "a,b," and returns "a,b".
		return result.substring(0, result.length() - glue.length());
	}

	public static String join(final Collection<String> coll) {
		return StringUtils.join(coll, " ");
	}

	public static String joinWithSpace(final Collection<String> l) {
		List<String> escapedValues = new Vector<String>(l.size());
		for (String s : l) {
			escapedValues.add(escapedListEntry(s));
		}
		return join(escapedValues, " ");
	}

	public static List<String> splitStringOnSpace(String s) {
		return listFromString(s, ' ', true);
	}

	public static List<String> listFromString(String s, char sep) {
		return listFromString(s, sep, false);
	}
	
	public static List<String> trimElements(List<String> list){
		ArrayList<String> newList = new ArrayList<>();
		for (String s : list) {
			newList.add(s.trim());
		}
		return newList;
	}

	public static List<String> listFromString(String s, char sep,
	        boolean handleQuotes) {
		return listFromString( s, sep, handleQuotes ? EnumSet.of( SplitFlags.HandleQuotes ) : EnumSet.noneOf( SplitFlags.class ) );
	}

	public static List<String> listFromString(String s, char sep,
	        EnumSet<SplitFlags> flags) {
		boolean handleQuotes = flags.contains( SplitFlags.HandleQuotes );
		boolean keepEmptyValues = flags.contains( SplitFlags.KeepEmptyValues );

		boolean inQuote = false;
		String currentValue = new String();
		List<String> values = new LinkedList<String>();

		if (s == null)
			return values;

		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);

			// A quote toggles the in-quote state but stays in the value, so unescapedListEntry can
			// strip it later. While the state is on, separators are kept as text.
			if (handleQuotes && (ch == '"')) {
				inQuote = !inQuote;
				currentValue += ch;
			} else if (ch == sep) {
				if (inQuote) {
					currentValue += ch;
				} else if (currentValue.length() > 0 || keepEmptyValues) {
					if (handleQuotes) {
						currentValue = unescapedListEntry(currentValue);
					}
					values.add(currentValue);
					currentValue = "";
				}
			} else {
				currentValue += ch;
			}
		}
		// The last value has no separator after it, so it is flushed here.
		if (currentValue.length() > 0 || keepEmptyValues) {
			if (handleQuotes) {
				currentValue = unescapedListEntry(currentValue);
			}
			values.add(currentValue);
		}
		return values;
	}

	private static String escapedListEntry(final String s) {
		String tmp = s;
		// Embedded quotes are doubled, and any value containing a space is wrapped in quotes. For
		// example, say "hi" becomes "say ""hi""" so that a space split keeps it as one entry.
		tmp = tmp.replaceAll("\"", "\"\"");
		if (tmp.contains(" ")) {
			tmp = '"' + tmp + '"';
		}
		return tmp;
	}

	private static String unescapedListEntry(String s) {
		int leadingQuotes = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '"') {
				break;
			}
			leadingQuotes++;
		}
		// An odd number of leading quotes means the value opens with a wrapping quote rather than
		// an escaped pair. For "say ""hi""" the outer quotes are removed, then doubled quotes
		// collapse to give say "hi".
		if (leadingQuotes % 2 == 1) {
			// Quoted string
			s = s.substring(1, s.length() > 1 && s.endsWith("\"") ? s.length() - 1 : s.length());
		}
		// an escaped empty value becomes an empty string
		if (s.equals("\"\""))
			return "";
		return s.replaceAll("\"\"", "\"");
	}

	/**
	 * 
	 * @param c
	 *            to check
	 * @return true if given char is a-z or A-Z
	 */
	public static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * 
	 * @param c
	 *            to check
	 * @return true if given char is a-z, A-Z or 0-9
	 */
	public static boolean isAlphaNum(char c) {
		return isAlpha(c) || (c >= '0' && c <= '9');
	}

	/**
	 * returns all whitespace characters at the beginning of a string. if there
	 * isn't a single, returns an empty string.
	 */
	public static String getLeadingWhitespace(String s) {
		StringBuilder leadingWS = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c))
				break;
			leadingWS.append(c);
		}
		return leadingWS.toString();
	}

	public static String createStringFromUtf8(byte[] buf, int offset, int len) {
		String tmp = null;
		try {
			tmp = new String(buf, offset, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logging.log().warning("Could not get UTF-8 encoding for a string, falling back to system encoding");
			Logging.logException(e);
			// The bytes are decoded with the platform default charset instead, so the caller still
			// gets a string.
			tmp = new String(buf, offset, len);
		}
		return tmp;
	}
}
