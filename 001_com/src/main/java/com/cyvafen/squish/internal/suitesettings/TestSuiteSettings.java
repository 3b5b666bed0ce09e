package com.cyvafen.squish.internal.suitesettings;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.model.scriptlanguages.UnknownScriptLanguageException;
import com.cyvafen.squish.model.scriptlanguages.UnsupportedScriptLanguageException;
import com.cyvafen.squish.model.suitesettings.AutConfiguration;
import com.cyvafen.squish.model.suitesettings.IAutConfiguration;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.model.suitesettings.InvalidKeyException;
import com.cyvafen.squish.model.suitesettings.ParsingException;
import com.cyvafen.squish.model.suitesettings.ToolkitWrappers;
import com.cyvafen.squish.util.NoSuchKeyException;
import com.cyvafen.squish.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the mapping API of test suite settings
 * for test suite configuration.
 * 
 *
 */
public class TestSuiteSettings implements ITestSuiteSettings
{
    private final SuiteConfSettings settings;

    /**
     * Parsed AUT context
     */
    private final AutConfiguration applicationUnderTest;

    /**
     * Creates an empty TestSuiteSetting object with latest version number
     */
    public TestSuiteSettings()
    {
        settings = new SuiteConfSettings();
        // The AUT configuration shares this settings object, so its changes go into the same file
        // content.
        applicationUnderTest = new AutConfiguration(settings);

        // New settings start at version 3, the newest listed in getVersion().
        setVersion(3);
    }

    /**
     * Cleans the settings and reads the content of the stream into them.
     *
     * @param is The stream to read from w/o the read() call returning -1
     *        indicating the end of the stream.
     * @throws java.io.IOException On I/O failure
     * @throws com.cyvafen.squish.model.suitesettings.ParsingException if parsing fails
     */
    public void read(InputStream is) throws IOException, ParsingException
    {
        // Clearing first so keys from an earlier read do not survive; parsed entries replace
        // anything set before.
        settings.clear();

        // The file is always read and written as UTF-8, independent of the platform default
        // charset.
        Reader reader = new BufferedReader(new InputStreamReader(is,
                Charset.forName("UTF-8")));

        settings.read(reader);

        // Closing the reader also closes the caller's stream; on a parse error it stays open.
        reader.close();
    }

    /**
     * Writes the content of the settings into the stream.
     *
     * @param os The stream to write to
     * @throws java.io.IOException
     */
    public void write(OutputStream os) throws IOException
    {
        Writer writer = new OutputStreamWriter(os, Charset.forName("UTF-8"));

        settings.write(writer);

        // Closing flushes the buffered writer and closes the caller's stream.
        writer.close();
    }

    /**
     * Reads version number from the settings
     * Tries to read the version number before falling back to the default version
     * 
     * @return A version integer. Currently versions ranging from 1 to 3 are known.
     */
    public int getVersion()
    {
        int version;

        try {
            String s = settings.getEntry("VERSION");
            // VERSION is read with environment expansion, like other getEntry(key) calls.
            version = Integer.parseInt(s);
        } catch (NoSuchKeyException e) {
            // assume missing version entry means version 1
            version = 1;
        } catch (NumberFormatException e) {
            // A value that is not a number counts as version 1, the same as a missing entry.
            version = 1;
        }

        return version;
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setVersion(int)
     */
    public void setVersion(int version)
    {
        settings.setEntry("VERSION", "" + version);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getApplicationUnderTest()
     */
    public IAutConfiguration getApplicationUnderTest()
    {
        return applicationUnderTest;
    }

    /**
     * Defines the environment variables
     * 
     * @param fileName The environment variables set name
     */
    public void setEnvVarsFileName(String fileName)
    {
        settings.setEntry("ENVVARS", fileName);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getTestCases()
     */
    public List<String> getTestCases()
    {
        try {
            return settings.getListEntry("TEST_CASES");
        } catch (NoSuchKeyException e) {
            // A new empty list, not stored; changes to it are not saved.
            return new ArrayList<String>();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getEnvVarsFileName(boolean)
     */
    public String getEnvVarsFileName(boolean expand)
    {
        String envvars = "";

        try {
            envvars = settings.getEntry("ENVVARS", expand);
        } catch (Exception e) {
        }

        if (Utils.isEmpty(envvars)) {
            // Missing or empty entries fall back to the file name "envvars".
            envvars = "envvars";
        }

        return envvars;
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getAUT(boolean)
     */
    public String getAUT(boolean expand)
    {
        return applicationUnderTest.getAUT(expand);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getJavaMainClass(boolean)
     */
    public String getJavaMainClass(boolean expand)
    {
        return applicationUnderTest.getJavaMainClass(expand);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getJavaClassPath(boolean)
     */
    public String getJavaClassPath(boolean expand)
    {
        return applicationUnderTest.getJavaClassPath(expand);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setAUT(java.lang.String)
     */
    public void setAUT(String aut)
    {
        applicationUnderTest.setAUT(aut);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setJavaClassPath(java.lang.String)
     */
    public void setJavaClassPath(String javaClassPath)
    {
        applicationUnderTest.setJavaClassPath(javaClassPath);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setJavaMainClass(java.lang.String)
     */
    public void setJavaMainClass(String javaMainClass)
    {
        applicationUnderTest.setJavaMainClass(javaMainClass);
    }

    /**
     * Gets the script language Id from settings
     * Default value if required
     * 
     * @return Script language Id
     */
    public IScriptLanguage getTestScriptLanguage()
    {
        IScriptLanguage l = null;
        String language = null;
        try {

            language = settings.getEntry("LANGUAGE");
        } catch (NoSuchKeyException nske) {
            // With no LANGUAGE entry the factory default id is used.
            language = ScriptLanguagesFactory.getDefaultScriptLanguageId();
        }

        try {
            l = ScriptLanguagesFactory
                    .getScriptLanguageForId(IScriptLanguage.Id.valueOf(language));
            return l;
        } catch (UnknownScriptLanguageException e) {
            throw new UnsupportedScriptLanguageException(
                    String.format(
                            Messages.getString("TestSuiteSettings.unsupportedScriptLanguage"),
                            language));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setTestScriptLanguage(com.cyvafen.squish.model.scriptlanguages.IScriptLanguage)
     */
    public void setTestScriptLanguage(IScriptLanguage lang)
            throws InvalidKeyException
    {
        settings.setEntry("LANGUAGE", lang.getId().toString());
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#addTestCase(java.lang.String)
     */
    public void addTestCase(String testCase)
    {
        List<String> tcs;

        try {
            tcs = settings.getListEntry("TEST_CASES");
        } catch (NoSuchKeyException e) {
            tcs = new ArrayList<String>();
        }

        // Duplicates are not checked, so the same name can be added twice.
        tcs.add(testCase);

        settings.setListEntry("TEST_CASES", tcs);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#removeTestCase(java.lang.String)
     */
    public void removeTestCase(String testCase)
    {
        List<String> tcs;

        try {
            tcs = settings.getListEntry("TEST_CASES");
        } catch (NoSuchKeyException e) {
            tcs = new ArrayList<String>();
        }

        // Removes only the first matching entry.
        tcs.remove(testCase);

        settings.setListEntry("TEST_CASES", tcs);
    }

    public void setTestCases(List<String> names)
    {
        settings.setListEntry("TEST_CASES", names);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getToolkitWrappers()
     */
    public List<ToolkitWrappers> getToolkitWrappers()
    {
        return applicationUnderTest.getToolkitWrappers();
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getAdditionalWrappers()
     */
    public List<String> getAdditionalWrappers()
    {
        return applicationUnderTest.getAdditionalWrappers();
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getWrappers()
     */
    public List<String> getWrappers()
    {
        return applicationUnderTest.getWrappers();
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setWrappers(java.util.List)
     */
    public void setWrappers(List<String> wrappers)
    {
        applicationUnderTest.setWrappers(wrappers);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getHookIntoSubProcesses()
     */
    public boolean getHookIntoSubProcesses()
    {
        return applicationUnderTest.getHookIntoSubProcesses();
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setHookIntoSubProcesses(boolean)
     */
    public void setHookIntoSubProcesses(boolean hookIntoSubProcesses)
    {
        applicationUnderTest.setHookIntoSubProcesses(hookIntoSubProcesses);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getAUTArguments(boolean)
     */
    public List<String> getAUTArguments(boolean expand)
    {
        return applicationUnderTest.getAUTArguments(expand);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setAUTArguments(java.util.List)
     */
    public void setAUTArguments(List<String> arguments)
    {
        applicationUnderTest.setAUTArguments(arguments);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getWorkingDirectory(boolean)
     */
    public String getWorkingDirectory(boolean expand)
    {
        return applicationUnderTest.getWorkingDirectory(expand);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setWorkingDirectory(java.lang.String)
     */
    public void setWorkingDirectory(String dir)
    {
        applicationUnderTest.setWorkingDirectory(dir);
    }

    /**
     * Default naming scheme for a given settings version
     * 
     */
    static class OptionForVersion
    {
        /**
         * Versions below 2 default to 1 (hierarchical); later versions to 0 (multiprop).
         */
        static int schema(int version)
        {
            if (version < 2) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Determines the naming scheme: Tk based projects always use the hierarchical scheme,
     * projects without Qt always use the multiprop scheme; for Qt based projects the
     * NAMINGSCHEME setting is used, falling back to a version dependent default when missing.
     * 
     * @return An integer, meaning the naming scheme (0 for multiprop, 1 for hierarchical).
     */
    public int getNamingScheme()
    {
        // Tk wins over Qt when both wrappers are listed.
        if (getWrappers().contains("Tk")) {
            return 1;
        } else if (!getWrappers().contains("Qt")) {
            return 0;
        }

        try {
            String ns = settings.getEntry("NAMINGSCHEME");
            if (ns.equals("MULTIPROP")) {
                return 0;
            } else if (ns.equals("HIERARCHICAL")
                    || ns.equals("HIERACHICAL")) {
                return 1;
            } else {
                // Unknown naming scheme: fallback to multiprop
                return 0;
            }
        } catch (NoSuchKeyException nske) {
            return OptionForVersion.schema(getVersion());
        } catch (NumberFormatException nfe) {
            return OptionForVersion.schema(getVersion());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setNamingScheme(int)
     */
    public void setNamingScheme(int ns)
    {
        // Only checked with assertions enabled; any other non-zero value is stored as
        // HIERARCHICAL.
        assert ns == 0 || ns == 1;
        settings.setEntry("NAMINGSCHEME", ns == 0 ? "MULTIPROP"
                : "HIERARCHICAL");
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#implicitAUTStart()
     */
    public boolean implicitAUTStart()
    {
        boolean implicitStartOfDefaultAut;

        try {
            String s = settings.getEntry("IMPLICITAUTSTART");
            // Accepts true/on/yes or any non-zero integer; "false" or other words fail parsing and
            // give false.
            if (s.equals("true") || s.equals("on") || s.equals("yes")) {
                implicitStartOfDefaultAut = true;
            } else {
                implicitStartOfDefaultAut = Integer.parseInt(s) != 0;
            }
        } catch (NoSuchKeyException e) {
            // A missing entry means implicit start for version 1 suites and no implicit start for
            // version 2 and later.
            if (getVersion() < 2) {
                implicitStartOfDefaultAut = true;
            } else {
                implicitStartOfDefaultAut = false;
            }
        } catch (NumberFormatException e) {
            implicitStartOfDefaultAut = false;
        }

        return implicitStartOfDefaultAut;
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setImplicitAUTStart(boolean)
     */
    public void setImplicitAUTStart(boolean b)
    {
        // Written as "1" or "0", which the parser above reads back as true or false.
        settings.setEntry("IMPLICITAUTSTART", b ? "1" : "0");
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#getObjectMapFile(boolean)
     */
    public String getObjectMapFile(boolean expand)
    {
        String mapFile = "";

        try {
            mapFile = settings.getEntry("OBJECTMAP", expand);
        } catch (NoSuchKeyException nske) {
        }

        if (Utils.isEmpty(mapFile)) {
            // Missing or empty entries fall back to "objects.map".
            mapFile = "objects.map";
        }

        return mapFile;
    }

    /*
     * (non-Javadoc)
     * @see com.cyvafen.squish.model.suitesettings.ITestSuiteSettings#setObjectMapFile(java.lang.String)
     */
    public void setObjectMapFile(String name)
    {
        settings.setEntry("OBJECTMAP", name);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((settings == null) ? 0 : settings.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TestSuiteSettings) {
            return this.settings
                    .equals(((TestSuiteSettings) obj).settings);
        }
        // A non-TestSuiteSettings object is equal only when it is this same instance.
        return super.equals(obj);
    }
}
