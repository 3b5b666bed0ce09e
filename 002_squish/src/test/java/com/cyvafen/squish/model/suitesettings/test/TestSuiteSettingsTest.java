/*
 * Tests the suite settings model produced by TestSuiteSettingsFactory: its defaults, setters and
 * getters, equality, and reading and writing the key=value suite file format. Many getters take a
 * boolean. With true they return the value with $(NAME) references replaced from the process
 * environment through System.getenv, and with false they return the raw stored text. Some values
 * are derived rather than only stored: the implicit AUT start flag depends on the version, and the
 * naming scheme on the version and wrappers. setUp gives each test a fresh default object.
 */
package com.cyvafen.squish.model.suitesettings.test;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage.Id;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.model.suitesettings.TestSuiteSettingsFactory;
import com.cyvafen.squish.model.suitesettings.ToolkitWrappers;
import com.cyvafen.squish.util.Utils;
import com.cyvafen.squish.util.Utils.OS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;

import junit.framework.TestCase;

public class TestSuiteSettingsTest extends TestCase {
    
    /**
     * Replaced by a new default instance in setUp before each test method.
     */
    ITestSuiteSettings settings;

    /*
     * (non-Javadoc)
     * 
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        settings = TestSuiteSettingsFactory.createTestSuiteSettings();
    }

    /*
     * (non-Javadoc)
     * 
     * @see junit.framework.TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
        settings = null;
        super.tearDown();
    }
    
    public void testEquality() {
        // An object equals itself, and the next check shows equality is by value: two separately
        // created default objects are equal.
        assertEquals(settings, settings);
        ITestSuiteSettings newsettings = TestSuiteSettingsFactory.createTestSuiteSettings();
        assertEquals(newsettings, settings);
        newsettings.setAUT("dummy");
        // Changing only the AUT makes them differ, so the AUT takes part in equals.
        assertFalse(newsettings.equals(settings));
        assertFalse(settings.equals("foo"));
        
    }
    
    public void testAUT() throws Exception {
        // A new settings object has an empty AUT in both expanded and raw form, and the
        // application-under-test view reports the same.
        assertEquals("", settings.getAUT(true));
        assertEquals("", settings.getAUT(false));
        assertEquals("", settings.getApplicationUnderTest().getAUT(true));
        // A value set on the settings is visible through getApplicationUnderTest, so both views
        // read the same AUT.
        settings.setAUT("dummy");
        assertEquals("dummy", settings.getAUT(true));
        assertEquals("dummy", settings.getAUT(false));
        assertEquals("dummy", settings.getApplicationUnderTest().getAUT(true));
        
        // variables
        String envvarname = "USER";
        // The environment variable is chosen per platform: USERNAME on Windows, USER elsewhere.
        if (Utils.getOS() == OS.Windows) {
            envvarname += "NAME";
        }
        settings.setAUT("$(" + envvarname + ")/dummy");
        // With expansion the reference is replaced by the variable's value, so if USER held u1 the
        // result would be u1/dummy.
        assertEquals(System.getenv(envvarname) + "/dummy", settings.getAUT(true));
        assertEquals(System.getenv(envvarname) + "/dummy", 
                settings.getApplicationUnderTest().getAUT(true));
        // Without expansion the reference text comes back unchanged.
        assertEquals("$(" + envvarname + ")/dummy", settings.getAUT(false));
        assertEquals("$(" + envvarname + ")/dummy", 
                settings.getApplicationUnderTest().getAUT(false));
        
        // arguments
        assertEquals(new ArrayList<String>(), settings.getApplicationUnderTest().getAUTArguments(true));
        assertEquals(new ArrayList<String>(), settings.getAUTArguments(true));
        // Arguments set through the application-under-test view are read back from the settings
        // unchanged and in order.
        settings.getApplicationUnderTest().setAUTArguments(Arrays.asList("arg1", "arg2"));
        assertEquals(Arrays.asList("arg1", "arg2"), settings.getAUTArguments(true));
        assertEquals(Arrays.asList("arg1", "arg2"), 
                settings.getApplicationUnderTest().getAUTArguments(true));
    }
    
    public void testJavaAUT() throws Exception {
        // Class path and main class default to empty strings and expand $(...) the same way the
        // AUT does.
        assertEquals("", settings.getJavaClassPath(true));
        assertEquals("", settings.getJavaClassPath(false));
        settings.setJavaClassPath("test123");
        assertEquals("test123", settings.getJavaClassPath(true));
        assertEquals("test123", settings.getJavaClassPath(false));
        
        settings.setJavaClassPath("$(PATH):test123");
        assertEquals(System.getenv("PATH") + ":test123", settings.getJavaClassPath(true));
        assertEquals("$(PATH):test123", settings.getJavaClassPath(false));
        
        assertEquals("", settings.getJavaMainClass(true));
        assertEquals("", settings.getJavaMainClass(false));
        settings.setJavaMainClass("test123");
        assertEquals("test123", settings.getJavaMainClass(true));
        assertEquals("test123", settings.getJavaMainClass(false));
        settings.setJavaMainClass("$(PATH):test123");
        // Expansion applies to the main class field as well, and the result is not checked for
        // being a class name.
        assertEquals(System.getenv("PATH") + ":test123", settings.getJavaMainClass(true));
        assertEquals("$(PATH):test123", settings.getJavaMainClass(false));
    }
    
    public void testWrappers() throws Exception {
        // All three wrapper views start out empty.
        assertEquals(new ArrayList<String>(), settings.getAdditionalWrappers());
        assertEquals(new ArrayList<String>(), settings.getWrappers());
        assertEquals(new ArrayList<ToolkitWrappers>(), settings.getToolkitWrappers());
        
        // Known toolkit names map to ToolkitWrappers constants and do not count as additional
        // wrappers.
        settings.setWrappers(Arrays.asList("Qt", "Java"));
        assertEquals(new ArrayList<String>(), settings.getAdditionalWrappers());
        // The lists are compared as sets, so these checks do not depend on the order the getters
        // return.
        assertEquals(new HashSet<String>(Arrays.asList("Qt", "Java")), 
                new HashSet<String>(settings.getWrappers()));
        assertEquals(new HashSet<ToolkitWrappers>(Arrays.asList(
                ToolkitWrappers.Qt, ToolkitWrappers.Java)), 
                new HashSet<ToolkitWrappers>(settings.getToolkitWrappers()));
        
        // An unknown name such as myfoobar is kept as an additional wrapper and appears in
        // getWrappers next to the known ones, but yields no ToolkitWrappers constant.
        settings.setWrappers(Arrays.asList("myfoobar", "Java"));
        assertEquals(new HashSet<String>(Arrays.asList("myfoobar")), 
                new HashSet<String>(settings.getAdditionalWrappers()));
        assertEquals(new HashSet<String>(Arrays.asList("myfoobar", "Java")), 
                new HashSet<String>(settings.getWrappers()));
        assertEquals(new HashSet<ToolkitWrappers>(Arrays.asList(
                ToolkitWrappers.Java)), 
                new HashSet<ToolkitWrappers>(settings.getToolkitWrappers()));
    }
    
    public void testObjectMapFile() throws Exception {
        // objects.map is the default map file name in both expanded and raw form.
        assertEquals("objects.map", settings.getObjectMapFile(true));
        assertEquals("objects.map", settings.getObjectMapFile(false));
        settings.setObjectMapFile("foobar");
        assertEquals("foobar", settings.getObjectMapFile(true));
        assertEquals("foobar", settings.getObjectMapFile(false));
        settings.setObjectMapFile("$(PATH)/foobar");
        assertEquals(System.getenv("PATH") + "/foobar", settings.getObjectMapFile(true));
        assertEquals("$(PATH)/foobar", settings.getObjectMapFile(false));
        // Setting an empty string restores the default instead of storing an empty name.
        settings.setObjectMapFile("");
        assertEquals("objects.map", settings.getObjectMapFile(true));
        assertEquals("objects.map", settings.getObjectMapFile(false));
    }
    
    public void testWorkingDirectory() throws Exception {
        // The default working directory is the literal placeholder <AUT_path>, returned as is in
        // both forms.
        assertEquals("<AUT_path>", settings.getWorkingDirectory(true));
        assertEquals("<AUT_path>", settings.getWorkingDirectory(false));
        settings.setWorkingDirectory("foobar");
        assertEquals("foobar", settings.getWorkingDirectory(true));
        assertEquals("foobar", settings.getWorkingDirectory(false));
        settings.setWorkingDirectory("$(PATH)/foobar");
        assertEquals(System.getenv("PATH")+ "/foobar", settings.getWorkingDirectory(true));
        assertEquals("$(PATH)/foobar", settings.getWorkingDirectory(false));
    }
    
    public void testEnvVarsFileName() throws Exception {
        // The same rules apply as for the object map: envvars is the default, $(...) is expanded,
        // and an empty string falls back to the default.
        assertEquals("envvars", settings.getEnvVarsFileName(true));
        assertEquals("envvars", settings.getEnvVarsFileName(false));
        settings.setEnvVarsFileName("foobar");
        assertEquals("foobar", settings.getEnvVarsFileName(true));
        assertEquals("foobar", settings.getEnvVarsFileName(false));
        settings.setEnvVarsFileName("$(PATH)/foobar");
        assertEquals(System.getenv("PATH") + "/foobar", settings.getEnvVarsFileName(true));
        assertEquals("$(PATH)/foobar", settings.getEnvVarsFileName(false));
        settings.setEnvVarsFileName("");
        assertEquals("envvars", settings.getEnvVarsFileName(true));
        assertEquals("envvars", settings.getEnvVarsFileName(false));
    }
    
    public void testVersion() {
        // A freshly created settings object reports version 3.
        assertEquals(3, settings.getVersion());
        settings.setVersion(1);
        assertEquals(1, settings.getVersion());
    }
    
    public void testTestCases() {
        // Removing a name that is not in the list has no effect.
        settings.removeTestCase("Foobar");
        assertEquals(new ArrayList<String>(), settings.getTestCases());
        // Test case names are stored as given, punctuation included.
        settings.addTestCase(",';");
        assertEquals(Arrays.asList(",';"), settings.getTestCases());
        // setTestCases replaces the whole list and keeps both the order and the duplicates.
        settings.setTestCases(Arrays.asList("tst_1", "tst_2", "tst_1"));
        assertEquals(Arrays.asList("tst_1", "tst_2", "tst_1"), settings.getTestCases());
        // Only the first occurrence of tst_1 is removed, which leaves tst_2 followed by the second
        // tst_1.
        settings.removeTestCase("tst_1");
        assertEquals(Arrays.asList("tst_2", "tst_1"), settings.getTestCases());
    }
    
    public void testFlags() {
        assertFalse(settings.getHookIntoSubProcesses());
        settings.setHookIntoSubProcesses(true);
        assertTrue(settings.getHookIntoSubProcesses());
        
        // At the default version the flag is false. Setting version 1 turns it true without
        // calling its setter, so the flag follows the version until the explicit setter overrides
        // it in either direction.
        assertFalse(settings.implicitAUTStart());
        settings.setVersion(1);
        assertTrue(settings.implicitAUTStart());
        settings.setImplicitAUTStart(false);
        assertFalse(settings.implicitAUTStart());
        settings.setImplicitAUTStart(true);
        assertTrue(settings.implicitAUTStart());
    }
    
    public void testNamingScheme() throws Exception {
        // Default settings report naming scheme 0.
        assertEquals(0, settings.getNamingScheme());

        settings = TestSuiteSettingsFactory.createTestSuiteSettings();
        // Version and AUT are not set.
        settings.setWrappers(Arrays.asList("Tk"));
        // With only Tk wrappers the scheme comes out as 1, and setting 1 keeps it there.
        assertEquals(1, settings.getNamingScheme());
        settings.setNamingScheme(1);
        assertEquals(1, settings.getNamingScheme());        
        
        settings = TestSuiteSettingsFactory.createTestSuiteSettings();
        // Version and AUT are not set.
        settings.setWrappers(Arrays.asList("Web"));
        // With Web wrappers the scheme stays 0 whatever is set.
        assertEquals(0, settings.getNamingScheme());
        settings.setNamingScheme(1); // No effect for this type of AUT
        assertEquals(0, settings.getNamingScheme());
        
        settings = TestSuiteSettingsFactory.createTestSuiteSettings();
        settings.setWrappers(Arrays.asList("Qt"));
        settings.setVersion(1);
        // For Qt the derived scheme depends on the version: 1 at version 1 and 0 at version 2.
        assertEquals(1, settings.getNamingScheme());
        // squish for qt uses a different default from version 2 onwards
        settings.setVersion(2);
        assertEquals(0, settings.getNamingScheme());

        // Finally, ensure that setting the naming scheme on a Squish for Qt
        // test suite of version 2 is accepted as well
        settings.setNamingScheme(1);
        assertEquals(1, settings.getNamingScheme());        
        settings.setNamingScheme(0);
        assertEquals(0, settings.getNamingScheme());
        
    }
    
    public void testScriptLanguage() throws Exception {
        // The expected default language is found by converting the factory's default id string to
        // an Id constant and looking that up.
        assertEquals(ScriptLanguagesFactory.getScriptLanguageForId(
                Id.valueOf(ScriptLanguagesFactory.getDefaultScriptLanguageId())), settings.getTestScriptLanguage());
        settings.setTestScriptLanguage(ScriptLanguagesFactory.getScriptLanguageForId(Id.TSL));
        // The check relies on two lookups for the same Id giving equal language objects.
        assertEquals(ScriptLanguagesFactory.getScriptLanguageForId(Id.TSL), settings.getTestScriptLanguage());
    }
    
    /**
     * Builds the cases for testRead. Each key is the text of a suite settings file, and each value
     * is a settings object configured the way reading that text should leave the settings.
     */
    private Map<String, ITestSuiteSettings> testRead_data() throws Exception {        
        Map<String, ITestSuiteSettings> data = new HashMap<String, ITestSuiteSettings>();
        
        ITestSuiteSettings expectedsettings = TestSuiteSettingsFactory.createTestSuiteSettings();
        expectedsettings.setVersion(2);
        expectedsettings.setAUT("dummy");
        expectedsettings.setAUTArguments(Arrays.asList("arg2", "arg 3"));
        expectedsettings.setWrappers(Arrays.asList("Tk"));
        expectedsettings.setHookIntoSubProcesses(true);
        expectedsettings.setTestScriptLanguage(ScriptLanguagesFactory.getScriptLanguageForId(Id.Tcl));
        expectedsettings.setImplicitAUTStart(true);
        expectedsettings.setNamingScheme(0);
        // testRead compares the object map in raw form, so the $(PATH) reference must survive
        // reading unexpanded.
        expectedsettings.setObjectMapFile("$(PATH)/objects.map");
        expectedsettings.setTestCases(Arrays.asList("tst_zoo", "tst_a", "tst_zoo", "tst_zz"));
        // The AUT line holds the program followed by its arguments separated by spaces, and a
        // quoted argument keeps its inner space. TEST_CASES is a space-separated list, expected
        // back in order with its duplicate.
        String expected = "AUT=dummy arg2 \"arg 3\"\n" +
        "VERSION=2\n" +
        "WRAPPERS=Tk\n" +
        "LANGUAGE=Tcl\n" +
        "HOOK_SUB_PROCESSES=true\n" +
        "NAMINGSCHEME=0\n" +
        "IMPLICITAUTSTART=true\n" +
        "OBJECTMAP=$(PATH)/objects.map\n" +
        "TEST_CASES=tst_zoo tst_a tst_zoo tst_zz";
        data.put(expected, expectedsettings);
        
        
        expectedsettings = TestSuiteSettingsFactory.createTestSuiteSettings();
        expectedsettings.setVersion(2);
        expectedsettings.setImplicitAUTStart(true);
        // IMPLICITAUTSTART accepts 1 as true, in addition to the word true used in the first case.
        expected = "VERSION=2\n" +
            "IMPLICITAUTSTART=1\n";
        data.put(expected, expectedsettings);
        
        expectedsettings = TestSuiteSettingsFactory.createTestSuiteSettings();
        expectedsettings.setVersion(2);
        expectedsettings.setImplicitAUTStart(false);
        // An unrecognised value such as abc reads as false.
        expected = "VERSION=2\n" +
            "IMPLICITAUTSTART=abc\n";
        data.put(expected, expectedsettings);
        
        expectedsettings = TestSuiteSettingsFactory.createTestSuiteSettings();
        expectedsettings.setVersion(1);
        // A VERSION that is not a number gives version 1, not the 3 that a new object reports.
        expected = "VERSION=abc\n";
        data.put(expected, expectedsettings);
        
        expectedsettings = TestSuiteSettingsFactory.createTestSuiteSettings();
        expectedsettings.setVersion(1);
        expectedsettings.setNamingScheme(0);
        expectedsettings.setWrappers(Arrays.asList("Qt"));
        // The unreadable NAMINGSCHEME is compared with an object whose scheme was set to 0
        // explicitly for a Qt version 1 suite, where the derived value would otherwise be 1.
        expected = "NAMINGSCHEME=FOOBAR\n" +
                "WRAPPERS=Qt\n";
        data.put(expected, expectedsettings);
                
        return data;
    }

    public void testRead() throws Exception {
        // All entries are read one after another into the same settings object, and HashMap order
        // is unspecified. Each expectation therefore holds only if read resets fields missing from
        // the text instead of keeping values from an earlier case.
        for (Entry<String, ITestSuiteSettings> entry: testRead_data().entrySet()) {
            ByteArrayInputStream is = new ByteArrayInputStream(entry.getKey().getBytes("UTF-8"));
            settings.read(is);
            
            ITestSuiteSettings expected = entry.getValue();            
            // Raw forms are compared, so $(PATH) references are checked as written, whatever the
            // current environment holds.
            assertEquals(expected.getAUT(false), settings.getAUT(false));
            assertEquals(expected.getAUTArguments(false), settings.getAUTArguments(false));
            assertEquals(expected.getEnvVarsFileName(false), settings.getEnvVarsFileName(false));
            assertEquals(expected.getObjectMapFile(false), settings.getObjectMapFile(false));
            assertEquals(expected.getJavaClassPath(false), settings.getJavaClassPath(false));
            assertEquals(expected.getJavaMainClass(false), settings.getJavaMainClass(false));
            assertEquals(expected.getHookIntoSubProcesses(), settings.getHookIntoSubProcesses());
            assertEquals(expected.getAdditionalWrappers(), settings.getAdditionalWrappers());
            assertEquals(expected.getWrappers(), settings.getWrappers());
            assertEquals(expected.getNamingScheme(), settings.getNamingScheme());
            assertEquals(expected.getTestCases(), settings.getTestCases());
            assertEquals(expected.getTestScriptLanguage(), settings.getTestScriptLanguage());
            assertEquals(expected.getToolkitWrappers(), settings.getToolkitWrappers());
            assertEquals(expected.getVersion(), settings.getVersion());
            assertEquals(expected.getWorkingDirectory(false), settings.getWorkingDirectory(false));
            assertEquals(expected.implicitAUTStart(), settings.implicitAUTStart());
        }
    }
    
    public void testWrite() throws Exception {
        // The AUT is written with its $(PATH) reference unexpanded.
        settings.setAUT("$(PATH)/dummy");
        settings.setAUTArguments(Arrays.asList("arg1", "arg2", "arg 3"));
        settings.setVersion(2);
        settings.setImplicitAUTStart(true);
        settings.setWrappers(Arrays.asList("myfoobar", "Qt"));
        settings.addTestCase("tst_foo");
        settings.addTestCase("tst_bar");
        settings.setTestScriptLanguage(ScriptLanguagesFactory.getScriptLanguageForId(Id.Ruby));
        // Naming scheme 1 on a Qt suite at version 2 is kept and is written as HIERARCHICAL.
        settings.setNamingScheme(1);
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        settings.write(os);
        
        // Keys come out in alphabetical order and each line ends in a newline. The boolean is
        // written as 1, the argument containing a space is quoted, and wrappers keep the given
        // order with the unknown name included. Settings left at their defaults, such as the
        // object map file and the sub-process hook, do not appear.
        String expected = "AUT=$(PATH)/dummy arg1 arg2 \"arg 3\"\n" +
            "IMPLICITAUTSTART=1\n" +
            "LANGUAGE=Ruby\n" +
            "NAMINGSCHEME=HIERARCHICAL\n" +
            "TEST_CASES=tst_foo tst_bar\n" +
            "VERSION=2\n" +
            "WRAPPERS=myfoobar Qt\n";
        // The bytes are decoded as UTF-8 before comparing them with the expected text.
        assertEquals(expected, new String(os.toByteArray(), "UTF-8"));
        
    }

}
