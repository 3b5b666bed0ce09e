/*
 * Checks IniStyleSettings: it writes and reads single and list values by group and key, expands
 * variables written as $(NAME) from the environment, and parses and writes INI text. setUp builds
 * a fresh expanding instance and a fresh non-expanding one before each test, so no entries carry
 * over between tests. The *_data methods map each written value to the value expected back.
 */
package com.cyvafen.squish.util.test;

import com.cyvafen.squish.util.IniStyleSettings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

public class IniStyleSettingsTest
    extends TestCase
{
    IniStyleSettings settings = null;
    IniStyleSettings nonExpandingSettings = null;

    protected void setUp()
        throws IOException
    {
        settings = new IniStyleSettings(IniStyleSettings.HandleEnvVars.ExpandEnvironmentVariables);
        nonExpandingSettings = new IniStyleSettings(IniStyleSettings.HandleEnvVars.KeepEnvironmentVariables);
    }

    protected void tearDown()
    {
        settings = null;
        nonExpandingSettings = null;
    }

    /**
     * Keys are written values and values are expected reads; "$(PATH)" is expected to be replaced
     * by the PATH environment variable.
     */
    public Map<List<String>, List<String>> testStringListEntries_data()
    {
        final Map<List<String>, List<String>> data = new HashMap<List<String>, List<String>>();
        data.put(Arrays.asList(new String[] { "value value", "value $(PATH)abc" }),
                 Arrays.asList(new String[] { "value value", "value " + System.getenv("PATH") + "abc" }));
        data.put(Arrays.asList(new String[] { "value $#%#$" }), Arrays.asList(new String[] { "value $#%#$" }));
        data.put(Arrays.asList(new String[] { "value\rabc", "value\tabc" }),
                 Arrays.asList(new String[] { "value\rabc", "value\tabc" }));
        data.put(Arrays.asList(new String[] { "" }), Arrays.asList(new String[] { "" }));
        data.put(Arrays.asList(new String[] { "", "value" }), Arrays.asList(new String[] { "", "value" }));
        data.put(Arrays.asList(new String[] {}), Arrays.asList(new String[] {}));
        return data;
    }

    public void testStringListEntries()
    {
        // Every entry writes the same group and key, so each read checks only the value just
        // written, and the map's iteration order does not matter.
        for (Map.Entry<List<String>, List<String>> e : testStringListEntries_data().entrySet()) {
            settings.writeEntry("group1", "key1", e.getKey());
            assertEquals(e.getValue(), settings.readListEntry("group1", "key1"));
        }
    }

    public Map<String, String> testStringEntries_data()
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put("value value", "value value");
        data.put("value $#%#$", "value $#%#$");
        data.put("value\rabc", "value\rabc");
        data.put("value\tabc", "value\tabc");
        data.put("value \u00d6\u00e4", "value \u00d6\u00e4");
        data.put("value\nabc", "value\nabc");
        data.put("value\\abc", "value\\abc");
        // "$$" is the escape for a literal '$', so "$$abc" reads back as "$abc".
        data.put("value $$abc", "value $abc");
        data.put("value $(PATH)abc", "value " + System.getenv("PATH") + "abc");
        data.put("value $$(PATH)abc", "value $(PATH)abc");
        // A variable reference that is not expanded is expected back unchanged.
        data.put("value $(XXX)abc", "value $(XXX)abc");
        // When the closing parenthesis is missing, the "$(" is dropped and the name is kept as
        // plain text.
        data.put("value $(XXXabc", "value XXXabc");
        // "$$$(PATH)" splits into "$$" (a literal '$') followed by an expanded $(PATH).
        data.put("value $$$(PATH)abc", "value $" + System.getenv("PATH") + "abc");
        data.put("value\"abc", "value\"abc");
        return data;
    }

    public void testStringEntries()
    {
        for (Map.Entry<String, String> e : testStringEntries_data().entrySet()) {
            settings.writeEntry("group1", "key1", e.getKey());
            assertEquals(e.getValue(), settings.readEntry("group1", "key1"));
        }
    }

    public void testKeyNames()
    {
        // Slashes, '=' and spaces in key names must not clash with the INI syntax when values are
        // read back.
        settings.writeEntry("group1", "key", "value");
        settings.writeEntry("group1", "key/123", "value");
        settings.writeEntry("group1", "key=var", "value");
        settings.writeEntry("group1", "key var", "value");
        assertEquals("value", settings.readEntry("group1", "key"));
        assertEquals("value", settings.readEntry("group1", "key/123"));
        assertEquals("value", settings.readEntry("group1", "key=var"));
        assertEquals("value", settings.readEntry("group1", "key var"));
    }

    public void testGroupNames()
    {
        settings.writeEntry("group1", "key", "value");
        settings.writeEntry("gro/234", "key", "value");
        settings.writeEntry("g=roup", "key", "value");
        settings.writeEntry("g roup", "key", "value");
        assertEquals("value", settings.readEntry("group1", "key"));
        assertEquals("value", settings.readEntry("gro/234", "key"));
        assertEquals("value", settings.readEntry("g=roup", "key"));
        assertEquals("value", settings.readEntry("g roup", "key"));
    }

    public void testErrorCases()
    {
        // A missing key returns the supplied default, for both the single-value and the list
        // reader.
        assertEquals("DEFAULTVALUE", settings.readEntry("group1", "nonExistingKey", "DEFAULTVALUE"));
        assertEquals(Arrays.asList(new String[] { "VAL1", "VAL2" }),
                     settings.readListEntry("group2", "nonExistingKey", Arrays.asList(new String[] { "VAL1", "VAL2" })));
    }

    public void testAutoGroup()
    {
        // Calls without a group must read back through the group-less readers; testReading shows
        // these use the [General] group.
        settings.writeEntry("MyKey", "MyVal");
        settings.writeEntry("MyKey2", Arrays.asList(new String[] { "Val1", "Val2" }));
        assertEquals("MyVal", settings.readStringEntry("MyKey"));
        assertEquals(Arrays.asList(new String[] { "Val1", "Val2" }), settings.readListEntry("MyKey2"));
    }

    public void testReading()
        throws Exception
    {
        // Quoted values are accepted with or without spaces around '='. A list is written as
        // comma-separated quoted items, and lines starting with '#' are comments.
        final StringReader r = new StringReader("[General]\n" +
                                                "Key1=\"Value1\"\n" +
                                                "Key2=\"Value 1\"\n" +
                                                "Key3=\"Value 1\", \"Value2\"\n" +
                                                "#comment line\n" +
                                                "[group1]\n" +
                                                "Key2 = \"Val1\", \"Val2\"\n" +
                                                "Key3 = \"aa$(PATH)bb\"\n" +
                                                "Key4 = \"aa$(PATHbb\"\n" +
                                                "Key4_ = \"value\"\n" +
                                                "Key4/12 = \"value\"\n" +
                                                "Key5 = \"aa$$(PATH)bb\"");
        settings.read(r);
        assertEquals("Value1", settings.readStringEntry("Key1"));
        assertEquals("Value 1", settings.readStringEntry("Key2"));
        assertEquals("DefValue", settings.readStringEntry("NonExistKey", "DefValue"));
        assertEquals(Arrays.asList(new String[] { "Default" }),
                     settings.readListEntry("NonExistKey", Arrays.asList(new String[] { "Default" })));
        assertEquals(Arrays.asList(new String[] { "Value 1", "Value2" }), settings.readListEntry("Key3"));
        assertEquals(Arrays.asList(new String[] { "Val1", "Val2" }), settings.readListEntry("group1", "Key2"));
        assertEquals("aa" + System.getenv("PATH") + "bb", settings.readEntry("group1", "Key3"));
        // The unclosed "$(PATHbb" loses its "$(" and gives "aaPATHbb", as in the string data
        // above.
        assertEquals("aaPATHbb", settings.readEntry("group1", "Key4"));
        assertEquals("value", settings.readEntry("group1", "Key4/12"));
        assertEquals("value", settings.readEntry("group1", "Key4_"));
        // "$$" in file text reads back as a single '$', so the following "(PATH)" is not expanded.
        assertEquals("aa$(PATH)bb", settings.readEntry("group1", "Key5"));
    }

    public void testWriting()
        throws Exception
    {
        settings.writeEntry("Key1", "Value1");
        settings.writeEntry("Key2", "Value 1");
        settings.writeEntry("group1", "Key2", Arrays.asList(new String[] { "Val1", "Val2" }));
        settings.writeEntry("group1", "Key3", "cc$(PATH)xx");
        settings.writeEntry("Key4", "ll$(PATHbb");
        settings.writeEntry("Key5", "ll$$(PATH)bb");
        settings.writeEntry("Key5=", "value");
        settings.writeEntry("Key5//bar", "value");
        final StringWriter sw = new StringWriter();
        settings.write(sw);
        // The writer ends each group with a blank line, joins list values with "," and no
        // space, and gives variable text back unexpanded. It also turns "//" in
        // key names into "/" and "=" into "_". The order of groups and of keys within a group
        // follows the settings' own hash maps, so each group's lines are compared without order.
        assertEquals(groupsOf("[General]\n" +
                     "Key2 = \"Value 1\"\n" +
                     "Key1 = \"Value1\"\n" +
                     "Key4 = \"ll$(PATHbb\"\n" +
                     "Key5 = \"ll$$(PATH)bb\"\n" +
                     "Key5/bar = \"value\"\n" +
                     "Key5_ = \"value\"\n" +
                     "\n" +
                     "[group1]\n" +
                     "Key2 = \"Val1\",\"Val2\"\n" +
                     "Key3 = \"cc$(PATH)xx\"\n" +
                     "\n" +
                     ""),
                     groupsOf(sw.toString()));
    }

    /** Each group's header line mapped to the set of its other lines. */
    private static Map<String, Set<String>> groupsOf(String text)
    {
        final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
        // Groups are separated by a blank line, and split drops the trailing empty pieces. For
        // example, "[group1]\nA\nB\n\n" maps "[group1]" to the set {A, B}. Duplicate lines within
        // a group would merge.
        for (String block : text.split("\n\n")) {
            final List<String> lines = Arrays.asList(block.split("\n"));
            // The first line of each block is the header, and the rest are compared as an
            // unordered set.
            groups.put(lines.get(0), new HashSet<String>(lines.subList(1, lines.size())));
        }
        return groups;
    }

    public void testNonExpandingVariables()
    {
        nonExpandingSettings.writeEntry("Key1", "aa$(PATH)bb");
        // With KeepEnvironmentVariables, "$(PATH)" comes back unchanged instead of being expanded.
        assertEquals("aa$(PATH)bb", nonExpandingSettings.readStringEntry("Key1"));
    }

    public void testSpecialKeys()
    {
        settings.writeEntry("Key1", "Value1");
        // Slashes around the key are ignored on lookup, so "/Key1/" finds Key1 in the default
        // group.
        assertEquals("Value1", settings.readStringEntry("/Key1/"));
    }
}
