/*
 * Tests TestSuiteSettings in both directions: key=value text parsed by read into typed getters,
 * and values set through setters serialized by write. They also cover defaults that depend on the
 * combination of VERSION and WRAPPERS. The shared settings field is recreated in setUp for every
 * test, and tests that read several configurations build a new instance before each read so
 * entries from the previous text cannot carry over. Expected write output lists keys in
 * alphabetical order, one per line, each ending with a newline.
 */
package com.cyvafen.squish.suitesettings.test;

import com.cyvafen.squish.internal.suitesettings.TestSuiteSettings;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.model.scriptlanguages.UnknownScriptLanguageException;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.model.suitesettings.InvalidKeyException;
import com.cyvafen.squish.model.suitesettings.ToolkitWrappers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * JUnit tests for the {@link TestSuiteSettings} class
 *
 *
 */
public class TestSuiteSettingsTest extends TestCase {
    /**
     * Replaced in setUp before each test; some tests reassign it mid-test to start from an empty
     * instance.
     */
    TestSuiteSettings settings;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        settings = new TestSuiteSettings();
    }

    /**
     * @see TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * The AUT value "addressbook --arg" is expected to split at the space into the program name
     * and a one-element argument list, and TEST_CASES is expected to split the same way into
     * "case1" and "case2".
     */
    public void testBasicRead() throws Exception {
        String config =
            "VERSION=2\n" +
            "ENVVARS=/tmp/envvarsfile\n" +
            "AUT=addressbook --arg\n" +
            "LANGUAGE=JavaScript\n" +
            "TEST_CASES=case1 case2\n" +
            "WRAPPERS=Qt\n" +
            "HOOK_SUB_PROCESSES=1\n" +
            "CWD=/tmp\n" +
            "NAMINGSCHEME=MULTIPROP\n" +
            "IMPLICITAUTSTART=1\n" +
            "OBJECTMAP=/tmp/object.map";

        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(2, settings.getVersion());
        assertEquals("/tmp/envvarsfile", settings.getEnvVarsFileName(false));
        assertEquals("addressbook", settings.getAUT(false));
        assertEquals(1, settings.getAUTArguments(false).size());
        assertEquals("--arg", settings.getAUTArguments(false).get(0));
        assertEquals(ScriptLanguagesFactory.getScriptLanguageForId(IScriptLanguage.Id.JavaScript), settings.getTestScriptLanguage());
        assertEquals(2, settings.getTestCases().size());
        assertEquals("case1", settings.getTestCases().get(0));
        assertEquals("case2", settings.getTestCases().get(1));
        assertEquals(1, settings.getToolkitWrappers().size());
        assertEquals(ToolkitWrappers.Qt, settings.getToolkitWrappers().get(0));
        // HOOK_SUB_PROCESSES=1 is expected to read as true.
        assertEquals(true, settings.getHookIntoSubProcesses());
        assertEquals("/tmp", settings.getWorkingDirectory(false));
        // The text value MULTIPROP is expected to read back as naming scheme 0.
        assertEquals(0, settings.getNamingScheme());
        assertEquals(true, settings.implicitAUTStart());
        assertEquals("/tmp/object.map", settings.getObjectMapFile(false));
    }

    /**
     * Mirrors testBasicRead, but the serialized form differs in places. The AUT name and arguments
     * are joined back into one entry, the hook flag is written as "true" rather than "1", and
     * scheme 0 is written as MULTIPROP.
     */
    public void testBasicWrite() throws InvalidKeyException, UnknownScriptLanguageException, IOException {
        String expectedConfig =
            "AUT=addressbook --arg\n" +
            "CWD=/tmp\n" +
            "ENVVARS=/tmp/envvarsfile\n" +
            "HOOK_SUB_PROCESSES=true\n" +
            "IMPLICITAUTSTART=1\n" +
            "LANGUAGE=JavaScript\n" +
            "NAMINGSCHEME=MULTIPROP\n" +
            "OBJECTMAP=/tmp/object.map\n" +
            "TEST_CASES=case1 case2\n" +
            "VERSION=2\n" +
            "WRAPPERS=Qt\n";

        settings.setVersion(2);
        settings.setEnvVarsFileName("/tmp/envvarsfile");
        settings.setAUT("addressbook");
        List<String> args = new Vector<String>();
        args.add("--arg");
        settings.setAUTArguments(args);
        settings.setTestScriptLanguage(ScriptLanguagesFactory.getScriptLanguageForId(IScriptLanguage.Id.JavaScript));
        List<String> cases = new Vector<String>();
        cases.add("case1");
        cases.add("case2");
        settings.setTestCases(cases);
        List<String> wrappers = new Vector<String>();
        wrappers.add("Qt");
        // Wrappers are set as plain strings here, while the getter checked in testBasicRead
        // returns ToolkitWrappers values.
        settings.setWrappers(wrappers);
        settings.setHookIntoSubProcesses(true);
        settings.setWorkingDirectory("/tmp");
        settings.setNamingScheme(0);
        settings.setImplicitAUTStart(true);
        settings.setObjectMapFile("/tmp/object.map");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        settings.write(os);
        assertEquals(expectedConfig, os.toString());
    }

    /**
     * Without a VERSION key, the version is expected to be 1.
     */
    public void testNoVersionGiven() throws Exception {
        String config = "AUT=addressbook --arg\nWRAPPERS=Qt\nNAMINGSCHEME=MULTIPROP";
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(1, settings.getVersion());
    }

    /**
     * Expected defaults: with no Qt wrapper the scheme is 0 for every version; with WRAPPERS=Qt it
     * is 1 when VERSION is missing or 1, and 0 when VERSION is 2.
     */
    public void testDefaultNamingScheme() throws Exception {
        String config = "";
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(0, settings.getNamingScheme());

        config = "VERSION=1";
        // A fresh instance is used so the VERSION read just before does not affect the next case.
        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(0, settings.getNamingScheme());

        config = "VERSION=2";
        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(0, settings.getNamingScheme());


        config = "WRAPPERS=Qt";
        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(1, settings.getNamingScheme());

        config = "WRAPPERS=Qt\nVERSION=1";
        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(1, settings.getNamingScheme());

        // Compared with the case above, only VERSION changes from 1 to 2, so the switch of the
        // default from 1 to 0 comes from the version alone.
        config = "WRAPPERS=Qt\nVERSION=2";
        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(0, settings.getNamingScheme());
    }

    /**
     * Implicit AUT start is expected to default to true when VERSION is missing or 1, and to false
     * for VERSION 2.
     */
    public void testDefaultImplicitAutStart() throws Exception {
        String config = "";
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertTrue(settings.implicitAUTStart());

        config = "VERSION=1";
        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(true, settings.implicitAUTStart());

        config = "VERSION=2";
        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.getBytes("UTF-8")));
        assertEquals(false, settings.implicitAUTStart());
    }

    /**
     * Round trip: the Java class path and main class are written out, then read into a new
     * instance, so both must survive serialization.
     */
    public void testJavaSpecifics() throws Exception {
        settings.setJavaClassPath("classpath");
        settings.setJavaMainClass("main.class");

        ByteArrayOutputStream config = new ByteArrayOutputStream();
        settings.write(config);

        settings = new TestSuiteSettings();
        settings.read(new ByteArrayInputStream(config.toByteArray()));
        assertEquals("classpath", settings.getJavaClassPath(false));
        assertEquals("main.class", settings.getJavaMainClass(false));
    }

    /**
     * Only AUT is set, yet write is expected to add LAUNCHER=iphonelauncher because the wrappers
     * read before are iOS.
     */
    public void testIphonelauncherIsSet() throws Exception {
        settings.read(new ByteArrayInputStream("VERSION=2\nWRAPPERS=iOS".getBytes()));
        settings.setAUT("someiphoneapp");

        ByteArrayOutputStream actualConfig = new ByteArrayOutputStream();
        settings.write(actualConfig);
        assertEquals("AUT=someiphoneapp\nLAUNCHER=iphonelauncher\nVERSION=2\nWRAPPERS=iOS\n", actualConfig.toString());
    }

    /**
     * The Web Start URI is expected to be stored as the AUT value along with LAUNCHER=javaws, and
     * its getter must still return the URI afterwards.
     */
    public void testJavaWebStart() throws Exception {
        settings.read(new ByteArrayInputStream("VERSION=2\nWRAPPERS=Java".getBytes()));
        settings.getApplicationUnderTest().setJavaWebStartUri("http://www.example.com/");

        ByteArrayOutputStream actualConfig = new ByteArrayOutputStream();
        settings.write(actualConfig);
        assertEquals("AUT=http://www.example.com/\nLAUNCHER=javaws\nVERSION=2\nWRAPPERS=Java\n", actualConfig.toString());
        assertEquals("http://www.example.com/", settings.getApplicationUnderTest().getJavaWebStartUri(false));
    }

    public void testSetAUT() {
        settings.setAUT("foobar");
        Assert.assertEquals("AUT not the same as set", "foobar",
                settings.getAUT(false));
    }

    /**
     * Each language the factory offers is set in turn and checked both as the same object and by
     * id.
     */
    public void testSetScriptLanguage() {
        for (IScriptLanguage l : ScriptLanguagesFactory.getScriptingLanguages()) {
            settings.setTestScriptLanguage(l);
            Assert.assertEquals("script language not the same as set", l,
                        settings.getTestScriptLanguage());
            Assert.assertEquals(l.getId(),
                        settings.getTestScriptLanguage().getId());
            
        }
    }

    /**
     * The naming scheme depends on the wrappers: while Qt is absent the getter stays 0 even after
     * setting 1, and once Qt is added the default becomes 1 and explicit values are returned.
     */
    public void testSetNamingScheme() {
        ITestSuiteSettings suiteSettings = settings;
        assertEquals("default naming scheme with `'Qt' not in wrappers` not as expected", 0,
                suiteSettings.getNamingScheme());

        suiteSettings.setNamingScheme(1);
        assertEquals("naming scheme expected to MULTIPROP with `'Qt' not in wrappers`", 0,
                suiteSettings.getNamingScheme());

        List<String> tmpWrappersList = new ArrayList<String>();
        tmpWrappersList.add("Qt");
        suiteSettings.setWrappers(tmpWrappersList);
        assertEquals("default naming scheme not as expected", 1,
                suiteSettings.getNamingScheme());

        suiteSettings.setNamingScheme(0);
        assertEquals("naming scheme not the same as set", 0,
                suiteSettings.getNamingScheme());

        suiteSettings.setNamingScheme(1);
        assertEquals("naming scheme not the same as set", 1,
                suiteSettings.getNamingScheme());
    }

    /**
     * Version 2 is used because it differs from the default of 1, so the assertion can tell a set
     * value from a default.
     */
    public void testSetVersion() throws IOException {
        ITestSuiteSettings suiteSettings = settings;
        int version = 2;
        suiteSettings.setVersion(version);
        assertEquals("getVersion() doesn't return the value set with setVersion()", version,
                suiteSettings.getVersion());
    }

    public void testSetImplicitAutStart() {
        ITestSuiteSettings suiteSettings = settings;
        // Both values are tried in turn, so a getter that returns a constant cannot pass.
        for (boolean value : new boolean[] { true, false }) {
            suiteSettings.setImplicitAUTStart(value);
            assertEquals("implicitAUTStart() doesn't return the value set with setImplicitAUTStart()", value,
                    suiteSettings.implicitAUTStart());
        }
    }
}
