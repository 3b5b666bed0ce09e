package com.cyvafen.squish.util;

import java.util.HashMap;
import java.util.Map;

public class EscapeUtils {

	public static String escape(String input, char escapeChar, Map<Character, Character> toBeEscapedMap) {
		String escaped = input.replace(new String(new char[]{escapeChar}), new String(new char[]{escapeChar, escapeChar}));
		for (Character c : toBeEscapedMap.keySet()) {
			escaped = escaped.replace(new String(new char[]{c}), new String(new char[]{escapeChar, toBeEscapedMap.get(c)}));
		}
		return escaped;
	}

	public static String unescape(String input, char escapeChar, Map<Character, Character> specialRulesMap) {
		StringBuffer unescaped = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c == escapeChar && (i + 1) < input.length()) {
				++i;
				char next = input.charAt(i);
				Character mapVal = specialRulesMap.get(next);
				if (mapVal != null) {
					unescaped.append(mapVal);
				} else {
					unescaped.append(next);
				}
			} else {
				unescaped.append(c);
			}
		}
		return unescaped.toString();
	}
	
	private static Map<Character, Character> NL_LF_TAB_escapeMap = new HashMap<Character, Character>();
	private static Map<Character, Character> NL_LF_TAB_unescapeMap;
	static {
		NL_LF_TAB_escapeMap.put('\n', 'n');
		NL_LF_TAB_escapeMap.put('\t', 't');
		NL_LF_TAB_escapeMap.put('\r', 'r');
		NL_LF_TAB_unescapeMap = new HashMap<Character, Character>();
		NL_LF_TAB_unescapeMap.put('n', '\n');
		NL_LF_TAB_unescapeMap.put('t', '\t');
		NL_LF_TAB_unescapeMap.put('r', '\r');
	}
	
	
	public static String escape_NL_LF_Tab_With_BS(String input) {
		return escape(input, '\\', NL_LF_TAB_escapeMap);
	}
	
	public static String unescape_NL_LF_Tab_With_BS(String input) {
		return unescape(input, '\\', NL_LF_TAB_unescapeMap);
	}

	/**
	 * Finds the nearest unescaped quote before maxStart and the matching
	 * unescaped quote at or after minEnd. Returns the content bounds
	 * {begin, end}, or null if no enclosing literal was found.
	 */
	public static int[] findStringLiteralBeginEndInString(String input, int maxStart, int minEnd) {
		final char UNDEFINED = '\u0000';
		int litStart = -1, litEnd = -1;
		char quoteChar = UNDEFINED; 
		for (int i = maxStart - 1; i >= 0; i--) {
			char c = input.charAt(i);
			if ((c == '\'' || c == '\"')
					&& (i <= 0 || input.charAt(i - 1) != '\\')) {
				quoteChar = c;
				litStart = i + 1;
				break;
			}
		}

		if (litStart == -1 || quoteChar == UNDEFINED) {
			return null;
		}

		for (int i = minEnd; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c == quoteChar && (i <= 0 || input.charAt(i - 1) != '\\')) {
				litEnd = i;
				break;
			}
		}

		if (litEnd == -1) {
			return null;
		}

		return new int[]{litStart, litEnd};
	}
	
	public static String findStringLiteralInString(String input, int maxStart, int minEnd) {
		int[] beginEnd  = findStringLiteralBeginEndInString(input, maxStart, minEnd);
		if (beginEnd == null) {
			return null;
		} else {
			return input.substring(beginEnd[0], beginEnd[1]);
		}
	}
	
}
