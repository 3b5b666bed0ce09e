/*
 * Static string helpers: ASCII character tests and lower-casing, joining collections with a
 * separator, and splitting a string on one separator character. joinWithSpace and the
 * quote-handling form of listFromString work as a pair. Each entry is escaped by escapedListEntry
 * before joining. The splitter tracks double quotes so that separators inside them stay in the
 * value, then unescapedListEntry restores the text. None of the helpers keep state.
 */
package com.cyvafen.squish.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class StringUtils
{
    /**
     * Options for listFromString: HandleQuotes keeps separators inside double quotes and unescapes
     * each value, and KeepEmptyValues also yields the values between adjacent separators.
     */
    public enum SplitFlags
    {
        HandleQuotes,
        KeepEmptyValues,
    }
    
    public static boolean isEmpty(String s)
    {
        return s.length() == 0;
    }
    
    public static char lower(char c)
    {
        if (isAlpha(c)) {
            if (c >= 'A' && c <= 'Z')
                return (char)(c - -32);
        }
        return c;
    }
    public static String join(Collection<String> coll, String glue)
    {
        if (coll == null) {
            return "";
        }
        if (coll.isEmpty())
            return "";
        StringBuilder builder = new StringBuilder();
        for (String s : coll) {
            builder.append(s);
            builder.append(glue);
        }
        final String result = builder.toString();
        // Each element is followed by glue, so the trailing copy is cut off: ["a","b"] with ", "
        // builds "a, b, " and returns "a, b".
        return result.substring(0, result.length() - glue.length());
    }
    
    public static String join(Collection<String> coll)
    {
        return join(coll, " ");
    }
    
    /**
     * Escapes a list of arguments so that they can be passed to listFromString()
     * for getting the original values back.
     */
    public static String joinWithSpace(Collection<String> l)
    {
        List<String> escapedValues = new Vector<String>(l.size());
        for (String s : l) {
            escapedValues.add(escapedListEntry(s));
        }
        return join(escapedValues, " ");
    }
    
    public static List<String> splitStringOnSpace(String s)
    {
        // Splits on spaces with quote handling, undoing the escaping that joinWithSpace applies.
        return listFromString(s, ' ', true);
    }

    public static List<String> listFromString(String s, char sep)
    {
        return listFromString(s, sep, false);
    }
    
    public static List<String> trimElements(List<String> list) {
        ArrayList<String> newList = new ArrayList<String>();
        
        for (String s : list) {
            newList.add(s.trim());
        }
        
        return newList;
    }
    
    public static List<String> listFromString(String s, char sep, boolean handleQuotes)
    {
        return listFromString(s, sep, handleQuotes ? EnumSet.of(SplitFlags.HandleQuotes) : EnumSet.noneOf(SplitFlags.class));
    }
    
    public static List<String> listFromString(String s, char sep, EnumSet<SplitFlags> flags)
    {
        final boolean handleQuotes = flags.contains(SplitFlags.HandleQuotes);
        final boolean keepEmptyValues = flags.contains(SplitFlags.KeepEmptyValues);
        boolean inQuote = false;
        String currentValue = new String();
        List<String> values = new LinkedList<String>();

        if (s == null)
            return values;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Quote characters stay in the value and only toggle inQuote; unescapedListEntry
            // removes them when the value is stored.
            if (handleQuotes && ch == '"') {
                inQuote = !inQuote;
                currentValue = currentValue + ch;
            } else if (ch == sep) {
                if (inQuote) {
                    currentValue = currentValue + ch;
                } else {
                    // Without KeepEmptyValues, runs of separators collapse: "a  b" split on ' '
                    // gives ["a", "b"]; with the flag, the empty middle value is kept too.
                    if (currentValue.length() > 0 || keepEmptyValues) {
                        if (handleQuotes)
                            currentValue = unescapedListEntry(currentValue);
                        values.add(currentValue);
                        currentValue = "";
                    }
                }
            } else {
                currentValue = currentValue + ch;
            }
        }

        // The last value has no trailing separator, so it is flushed here under the same
        // empty-value rule.
        if (currentValue.length() > 0 || keepEmptyValues) {
            if (handleQuotes)
                currentValue = unescapedListEntry(currentValue);
            values.add(currentValue);
        }
        return values;

    }

    /**
     * If 's' contains any spaces it is enclosed in double quotes.
     * Embedded double quote characters are escaped.
     */
    private static String escapedListEntry(String s)
    {
        String tmp = s;
        // Quotes are doubled before the space check, e.g. say "hi" becomes say ""hi"" and, since
        // it has a space, is then wrapped as "say ""hi""".
        tmp = tmp.replaceAll("\"", "\"\"");
        if (tmp.contains(" "))
            tmp = "\"" + tmp + "\"";
        return tmp;
    }

    private static String unescapedListEntry(String s)
    {
        int leadingQuotes = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '"')
                ++leadingQuotes;
            else
                break;
        }
        // An odd count of leading quotes means the first one opens an enclosing pair, since
        // escaped quotes come in twos; the closing quote is dropped only if present.
        if ((leadingQuotes % 2) == 1) {
            // remove enclosing quotes
            s = s.substring(1, s.length() > 1 && s.endsWith("\"") ? s.length() - 1 : s.length());
        }
        // A bare pair of quotes stands for an empty value.
        if (s.equals("\"\"")) {
            return "";
        }
        // Doubled quotes collapse back to one, so "say ""hi""" ends as say "hi".
        return s.replaceAll("\"\"", "\"");
    }

    public static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
    
    public static boolean isAlphaNum(char c) {
        return isAlpha(c) || (c >= '0' && c <= '9');
    }
    
    public static String getLeadingWhitespace(String s)
    {
        StringBuilder leadingWS = new StringBuilder();
        // Stops at the first non-whitespace character, e.g. "\t  x" gives "\t  ".
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c))
                break;
            leadingWS.append(c);
        }
        return leadingWS.toString();
    }

    public static String repeat(int count, String str)
    {
        // An empty glue means nothing is trimmed in join; a count of 0 gives "", and a negative
        // count makes Collections.nCopies throw IllegalArgumentException.
        return StringUtils.join(Collections.nCopies(count, str), "");
    }
}
