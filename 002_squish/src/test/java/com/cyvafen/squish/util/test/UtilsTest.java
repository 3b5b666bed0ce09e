/*
 * Checks the static helpers in Utils, mostly with data tables mapping input to expected output:
 * splitting and joining quoted word lists, URL and XML escaping, path normalization and platform
 * conversion, and resolving the file path of an ILocation's URI through scheme-to-directory
 * mappings. Helper methods build the inputs, the ILocation instances and readable failure messages
 * for the table-driven assertions.
 */
package com.cyvafen.squish.util.test;

import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class UtilsTest
{

    /**
     * Passed to toArray only to type the resulting array as String[].
     */
    private final String[] emptyString = new String[] {};

    /**
     * Bundles the arguments of one listFromString call. It doesn't override equals or hashCode, so
     * each instance is a separate map key.
     */
    private static class InputData
    {
        public final String value;
        public final char separator;
        public final boolean handleQuotes;

        public InputData(String value, char separator, boolean handleQuotes)
        {
            this.value = value;
            this.separator = separator;
            this.handleQuotes = handleQuotes;
        }
    }

    @Test
    public void testQuotedJoin()
    {
        Map<String[], String> testdata = new HashMap<String[], String>();
        testdata.put(new String[] { "a", "b" }, "a b");
        testdata.put(new String[] { "a b", "c" }, "\"a b\" c");
    }

    @Test
    public void testListFromString()
    {
        Map<InputData, String[]> testdata = new HashMap<InputData, String[]>();
        testdata.put(new InputData("simple", ' ', true), new String[] { "simple" });
        testdata.put(new InputData("one space", ' ', true), new String[] { "one", "space" });
        testdata.put(new InputData("\"spaces in double quotes\"", ' ', true),
            new String[] { "spaces in double quotes" });
        // Inside a token, a doubled quote stands for one literal quote character.
        testdata.put(new InputData("double\"\"quotes", ' ', true), new String[] { "double\"quotes" });
        testdata.put(new InputData("", ' ', true), new String[] {});
        testdata.put(new InputData(" \"a b\" ", ' ', true), new String[] { "a b" });
        // Consecutive separators yield no empty tokens, and leading or trailing separators are
        // dropped.
        testdata.put(new InputData("a  b", ' ', true), new String[] { "a", "b" });
        testdata.put(new InputData(" ab ", ' ', true), new String[] { "ab" });
        // An unclosed quote keeps its last character.
        testdata.put(new InputData("\"a b", ' ', true), new String[] { "a b" });

        // With quote handling off and '\n' as the separator, the string is split only at the
        // newline, and the quotes and backslashes are kept as they are.
        testdata.put(new InputData("multiline(\"with a \\\"escaped\\\"\"):\nstring", '\n', false),
            new String[] { "multiline(\"with a \\\"escaped\\\"\"):", "string" });
        
        for (Map.Entry<InputData, String[]> entry : testdata.entrySet()) {
            InputData input = entry.getKey();
            String[] actualValue = Utils.listFromString(input.value, input.separator, input.handleQuotes)
                .toArray(emptyString);
            String[] expectedValue = entry.getValue();
            Assert
                .assertArrayEquals("listFromString for string: \'" + input.value + "\' with separator \'"
                    + input.separator + "\' and handling quotes: " + input.handleQuotes + " failed, got: "
                    + concatLiterally(actualValue) + " expected: " + concatLiterally(expectedValue), expectedValue,
                                   actualValue);
        }
    }

    /**
     * Formats tokens as "[ a || b ] " for the failure message. For ["a","b"], the buffer "[ a || b
     * || " has its last "||" (indices 9–10) replaced by "]". An empty array gives "[] ", because
     * "]" is inserted at index 1.
     */
    private String concatLiterally(String[] expectedValue)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[ ");
        for (String s : expectedValue) {
            buf.append(s);
            buf.append(" || ");
        }
        if (buf.length() > 2) {
            buf.replace(buf.length() - 3, buf.length() - 1, "]");
        } else {
            buf.replace(buf.length() - 1, buf.length() - 1, "]");
        }
        return buf.toString();
    }

    @Test
    public void testStringFromList()
    {
        Map<List<String>, String> testdata = new HashMap<List<String>, String>();
        testdata.put(listFromArray(new String[] { "simple" }), "simple");
        testdata.put(listFromArray(new String[] { "one", "space" }), "one space");
        // Tokens containing a space are wrapped in double quotes, so listFromString with ' ' and
        // quote handling would split them back the same way.
        testdata.put(listFromArray(new String[] { "spaces in double quotes" }), "\"spaces in double quotes\"");
        // An embedded quote is doubled, mirroring the "double\"\"quotes" case in
        // testListFromString.
        testdata.put(listFromArray(new String[] { "double\"quotes" }), "double\"\"quotes");

        for (Map.Entry<List<String>, String> entry : testdata.entrySet()) {
            String actualValue = Utils.joinWithSpace(entry.getKey());
            String expectedValue = entry.getValue();
            Assert.assertEquals("stringFromList failed", expectedValue, actualValue);
        }
    }

    private List<String> listFromArray(String[] a)
    {
        List<String> l = new ArrayList<String>(a.length);
        for (String s : a) {
            l.add(s);
        }
        return l;
    }

    @Test
    public void testUrlencode()
        throws UnsupportedEncodingException
    {
        Map<String, String> testdata = new HashMap<String, String>();
        testdata.put("abc", "abc");
        // A space becomes %20, not '+'.
        testdata.put("a b", "a%20b");
        testdata.put("!\"#$%:;<=>?", "%21%22%23%24%25%3A%3B%3C%3D%3E%3F");
        testdata.put("(){}[]", "%28%29%7B%7D%5B%5D");
        // Non-ASCII text is percent-encoded as its UTF-8 bytes: one character gives two escapes.
        testdata.put("\u00dc", "%C3%9C");

        for (Map.Entry<String, String> entry : testdata.entrySet()) {
            Assert.assertEquals("testUrlEncode Failed", entry.getValue(), Utils.urlencode(entry.getKey()));
        }

    }

    @Test
    public void testXmlEscape()
    {
        Map<String, String> testdata = new HashMap<String, String>();
        testdata.put("tst_a&b", "tst_a&amp;b");
        testdata.put("tst_<", "tst_&lt;");
        testdata.put("tst_>", "tst_&gt;");
        testdata.put("tst_\"", "tst_&quot;");
        // Each special character is replaced on its own, so "&<" becomes two entities side by
        // side.
        testdata.put("tst_ab&<", "tst_ab&amp;&lt;");

        for (Map.Entry<String, String> entry : testdata.entrySet()) {
            Assert.assertEquals("testXmlEscape Failed", entry.getValue(), Utils.xmlEscape(entry.getKey()));
        }

    }

    @Test
    public void testNormalizePath()
    {
        // Backslashes become forward slashes and the result is lower-cased, so differently written
        // Windows paths compare equal.
        Assert.assertEquals("c:/foo/bar", Utils.normalizePath("C:\\Foo\\bar"));
    }

    @Test
    public void testToNativePath()
        throws Exception
    {
        String realUnixPath = "/home/jsmith/mydir/myfile.txt";
        Assert.assertEquals(realUnixPath, Utils.toPlatformPath(realUnixPath, Utils.OS.Unix));
        Assert.assertEquals(realUnixPath, Utils.toPlatformPath(realUnixPath, Utils.OS.MacOS));
        // The expectation is built with the host's File.separatorChar, so on a host with '/' as
        // the separator, the Windows form equals the input.
        Assert.assertEquals(realUnixPath.replace('/', File.separatorChar),
                Utils.toPlatformPath(realUnixPath, Utils.OS.Windows));

        String relativePath = "home/jsmith/mydir/myfile.txt";
        Assert.assertEquals(relativePath, Utils.toPlatformPath(relativePath, Utils.OS.Unix));
        Assert.assertEquals(relativePath, Utils.toPlatformPath(relativePath, Utils.OS.MacOS));
        Assert.assertEquals(relativePath.replace('/', File.separatorChar),
                Utils.toPlatformPath(relativePath, Utils.OS.Windows));

        String windowsPathWithDrive = "/D:/home/jsmith/mydir/myfile.txt";
        Assert.assertEquals(windowsPathWithDrive, Utils.toPlatformPath(windowsPathWithDrive, Utils.OS.Unix));
        Assert.assertEquals(windowsPathWithDrive, Utils.toPlatformPath(windowsPathWithDrive, Utils.OS.MacOS));
        // For Windows, the slash before the drive letter is removed, giving "D:" followed by the
        // path in host separators.
        Assert.assertEquals(windowsPathWithDrive.substring(1).replace('/', File.separatorChar),
                Utils.toPlatformPath(windowsPathWithDrive, Utils.OS.Windows));

    }

    private ILocation createLocation(final String uri)
    {
        // Every getUri call parses the string again; a string that isn't valid URI syntax yields
        // null instead of an exception.
        return new ILocation() {
            public URI getUri()
            {
                try {
                    return new URI(uri);
                } catch (URISyntaxException e) {
                    return null;
                }
            }
        };
    }

    @Test(expected = IllegalArgumentException.class)
    public void testGetFilePathWithNullLocation()
    {
        Utils.getFilePath(null);
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void testGetFilePathWithNullTestCaseAndXTestSuiteThrowsException()
    {
        // "x-testsuite" has no entry in the empty mapping, so the scheme can't be resolved and an
        // IllegalArgumentException is expected.
        Utils.getFilePath(new HashMap<String, URI>(), createLocation("x-testsuite:/a/b"));
    }
    
    @Test
    public void testGetFilePathWithMappings()
    {
        Map<String, URI> mappings = new HashMap<String, URI>();
        mappings.put("x-testsuite", new File("/home/mmiller/suite_foo/").toURI());
        mappings.put("x-results", new File("/home/mmiller/suite_foo/tst_eins/results/").toURI());
        // The scheme picks the mapped base directory, and the URI's path is appended to it:
        // "x-testsuite:/tst_eins/something/script.ext" resolves under the suite directory.
        Assert.assertEquals("/home/mmiller/suite_foo/tst_eins/something/script.ext", Utils.getFilePath(mappings, createLocation("x-testsuite:/tst_eins/something/script.ext")));
        Assert.assertEquals("/home/mmiller/suite_foo/tst_eins/results/something/script.ext", Utils.getFilePath(mappings, createLocation("x-results:/something/script.ext")));
    }
    
    @Test
    public void testGetFilePathWithPlainFileName()
    {
        // A URI with no scheme is returned as its plain path, both with an empty mapping and
        // through the overload without mappings.
        Assert.assertEquals("/home/mmiller/suite_foo/tst_eins/something/script.ext", Utils.getFilePath(new HashMap<String, URI>(), createLocation("/home/mmiller/suite_foo/tst_eins/something/script.ext")));
        Assert.assertEquals("/home/mmiller/suite_foo/tst_eins/something/script.ext", Utils.getFilePath(createLocation("/home/mmiller/suite_foo/tst_eins/something/script.ext")));
    }
    
    @Test
    public void testGetFilePathWithFileScheme()
    {
        // A file: URI needs no mapping; its path is returned directly.
        Assert.assertEquals("/home/mmiller/suite_foo/tst_eins/something/script.ext", Utils.getFilePath(new HashMap<String, URI>(), createLocation("file:///home/mmiller/suite_foo/tst_eins/something/script.ext")));
    }
}
