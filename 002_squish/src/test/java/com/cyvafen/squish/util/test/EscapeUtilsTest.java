/*
 * Checks the escape helpers: newline, carriage return and tab become and come back from backslash
 * sequences, and a string literal is found around a given index range, with nesting and escaped
 * quotes taken into account. Each method runs its own independent assertions.
 */
package com.cyvafen.squish.util.test;

import com.cyvafen.squish.util.EscapeUtils;

import junit.framework.TestCase;

import org.junit.Assert;

public class EscapeUtilsTest
    extends TestCase
{
    public static void testEscape_NL_LF_Tab_With_BS() {
        Assert.assertEquals("", EscapeUtils.escape_NL_LF_Tab_With_BS(""));
        Assert.assertEquals("a\\nb\\rc\\td", EscapeUtils.escape_NL_LF_Tab_With_BS("a\nb\rc\td"));
        Assert.assertEquals("\\n\\n", EscapeUtils.escape_NL_LF_Tab_With_BS("\n\n"));
        // A lone backslash is doubled, so unescaping can tell it apart from the start of an escape
        // sequence.
        Assert.assertEquals("\\\\", EscapeUtils.escape_NL_LF_Tab_With_BS("\\"));
    }
    
    public static void testUnescape_NL_LF_Tab_With_BS() {
        Assert.assertEquals("", EscapeUtils.unescape_NL_LF_Tab_With_BS(""));
        Assert.assertEquals("a\nb\rc\td", EscapeUtils.unescape_NL_LF_Tab_With_BS("a\\nb\\rc\\td"));
        Assert.assertEquals("\n\n", EscapeUtils.unescape_NL_LF_Tab_With_BS("\\n\\n"));
        Assert.assertEquals("\\", EscapeUtils.unescape_NL_LF_Tab_With_BS("\\\\"));
        // A trailing backslash with nothing after it is kept as it is rather than dropped.
        Assert.assertEquals("\\", EscapeUtils.unescape_NL_LF_Tab_With_BS("\\"));
    }
    
    public static void testFindStringLiteralInString() {
        // In "a'cd'f", index 2 is 'c' and index 4 is the closing quote, so the range lies inside
        // the literal. Starting at the opening quote (index 1) or ending past it (index 5) returns
        // null.
        Assert.assertEquals("cd", EscapeUtils.findStringLiteralInString("a'cd'f", 2, 4));
        Assert.assertEquals(null, EscapeUtils.findStringLiteralInString("a'cd'f", 2, 5));
        Assert.assertEquals(null, EscapeUtils.findStringLiteralInString("a'cd'f", 1, 4));
        // The quotes at indices 4 and 8 are preceded by a backslash, so they don't close the
        // literal. It runs from the quote at index 1 to the one at index 10.
        Assert.assertEquals("b\\'cd\\'e", EscapeUtils.findStringLiteralInString("a'b\\'cd\\'e'f", 5, 7));
        // The two backslashes escape each other, so the quote right after them, at index 6, does
        // close the literal.
        Assert.assertEquals("a\\\\f", EscapeUtils.findStringLiteralInString("b'a\\\\f'c", 3, 3));
        // Indices 27–29 fall inside the single-quoted ':myObject', so the innermost literal is
        // returned, not the enclosing double-quoted one.
        Assert.assertEquals(":myObject", EscapeUtils.findStringLiteralInString("waitFor(\"object.exists(':myObject')\")", 27, 29));
        final String input = "    findObject(\":Nodal Supports.1:<img src=\\\":/img/icons/widgets/marked_checkbox_blue.png\\\">\")";
        final String expected = ":Nodal Supports.1:<img src=\\\":/img/icons/widgets/marked_checkbox_blue.png\\\">";
        // Index 60 lies inside the double-quoted argument. The backslash-escaped double quotes
        // inside it are kept in the result and don't end it.
        final String actual = EscapeUtils.findStringLiteralInString(input, 60, 60);
        Assert.assertEquals(expected, actual);
    }
}
