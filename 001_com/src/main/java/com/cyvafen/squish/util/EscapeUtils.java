package com.cyvafen.squish.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Reversible escaping of chosen characters behind a single prefix character.
 */
public class EscapeUtils
{
    /**
     * Takes the String <code>input</code> and escapes all character from the Map <code>toBeEscaped</code> by replacing
     * them with the prefixed version using char <code>escapeChar</code>.<br>
     * <b>Note:</b><br>
     * The escape char is always escaped/prefixed, thus the usage of the char as an single value within the String
     * <code>input</code> is safe since its escaped version is unambiguous
     * 
     * @param input the text to escape
     * @param escapeChar the character used as escape prefix
     * @param toBeEscapedMap maps each character to escape to the character written after the escape prefix
     * @return the escaped input
     */
    public static String escape ( String input, char escapeChar, Map<Character, Character> toBeEscapedMap )
    {
        // The escape character is doubled first; doing it after the mapping would double the
        // prefixes the mapping just added.
        String escaped = input.replace( new String( new char[] { escapeChar } ),
                                        new String( new char[] { escapeChar, escapeChar } ) );
        for ( Character c: toBeEscapedMap.keySet() )
        {
            // Example with '\\' and newline mapped to 'n': "a\\b" plus a newline becomes
            // "a\\\\b\\n".
            escaped = escaped.replace( new String( new char[] { c } ),
                                       new String( new char[] { escapeChar, toBeEscapedMap.get( c ) } ) );
        }

        return escaped;
    }

    public static String unescape ( String input, char escapeChar, Map<Character, Character> specialRulesMap )
    {
        StringBuffer unescaped = new StringBuffer();
        for ( int i = 0; i < input.length(); i++ )
        {

            char c = input.charAt( i );

            // A trailing escape character with nothing after it is kept as is.
            if ( c == escapeChar && i + 1 < input.length() )
            {
                // Reads one character ahead
                char next = input.charAt( ++i );
                // Checks if there is a special rule to unescape
                Character mapVal = specialRulesMap.get( next );
                // Escaped characters without a rule, including a doubled escape character,
                // unescape to themselves.
                if ( mapVal != null )
                {
                    // append the special unescape-rule
                    unescaped.append( mapVal );
                }
                else
                {
                    // append the next char without the escapeChar
                    unescaped.append( next );
                }
            }
            else
            {
                unescaped.append( c );
            }
        }
        return unescaped.toString();
    }

    private static Map<Character, Character> NL_LF_TAB_escapeMap   = new HashMap<Character, Character>();

    private static Map<Character, Character> NL_LF_TAB_unescapeMap = new HashMap<Character, Character>();
    static
    {
        NL_LF_TAB_escapeMap.put( '\n', 'n' );
        NL_LF_TAB_escapeMap.put( '\t', 't' );
        NL_LF_TAB_escapeMap.put( '\r', 'r' );

        NL_LF_TAB_unescapeMap.put( 'n', '\n' );
        NL_LF_TAB_unescapeMap.put( 't', '\t' );
        NL_LF_TAB_unescapeMap.put( 'r', '\r' );
    }

    /**
     * Escapes the String <code>input</code> with <code>escape()</code> using escapeChar '\\'. Also escapes the newLine
     * (10), carriage return(13) and tab(9) characters.
     * 
     * @param input
     * @return the escaped input
     */
    public static String escape_NL_LF_Tab_With_BS ( String input )
    {
        return escape( input, '\\', NL_LF_TAB_escapeMap );
    }

    /**
     * Unescapes the String <code>input</code> with <code>unescape()</code> using escapeChar '\\'. Also unescapes the
     * newLine (10), carriage return(13) and tab(9) characters.
     * 
     * @param input
     * @return the unescaped input
     */
    public static String unescape_NL_LF_Tab_With_BS ( String input )
    {
        return unescape( input, '\\', NL_LF_TAB_unescapeMap );
    }

    /**
     * @param input
     * @param maxStart
     * @param minEnd
     * @return the first String found within the <code>input</code> that is contained within quotes and begins before
     *         <code>maxStart</code> and ends at or after <code>minEnd</code>
     */
    public static String findStringLiteralInString ( String input, int maxStart, int minEnd )
    {
        // Zero marks that no opening quote has been found yet.
        final char UNDEFINED = 0;

        int litStart = -1;
        int litEnd = -1;

        char quoteChar = UNDEFINED;

        // find literal begin
        for ( int i = maxStart - 1; i >= 0; --i )
        {
            final char c = input.charAt( i );
            if ( ( c == '\'' || c == '"' ) ) // starting point
            {
                // A quote preceded by a backslash counts as escaped, even if that backslash is
                // itself escaped.
                if ( i > 0 && input.charAt( i - 1 ) == '\\' ) // escaped -> continue seeking
                    continue;
                quoteChar = c;
                litStart = i+1;
                break;
            }
        }
        if ( litStart == -1 || quoteChar == UNDEFINED )
        { // start not found
            return null;
        }

        // find end
        for ( int j = minEnd; j < input.length(); j++ )
        {
            char c = input.charAt( j );
            if ( c == quoteChar )
            {
                if ( j > 0 && input.charAt( j - 1) == '\\' ) // escaped -> continue seeking
                    continue;
                    
                litEnd = j;     
                break;        
            }
        }
      
        if ( litEnd == -1 )
            return null;       // end not found


        // The result excludes both quote characters and keeps escape sequences as written.
        return input.substring(litStart, litEnd);
    }
}
