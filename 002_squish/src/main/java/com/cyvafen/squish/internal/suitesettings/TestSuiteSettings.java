/*
 * Gives typed access to a suite's configuration, kept in one SuiteConfSettings that is read and
 * written as UTF-8. Getters turn raw entries into values and fall back when an entry is missing or
 * malformed: version 1, "envvars", "objects.map", an empty test-case list or the factory's default
 * language. AUT-related calls go to an AutConfiguration built on the same SuiteConfSettings, so
 * its values are stored in the same entries. The naming-scheme and implicit-start defaults depend
 * on whether the stored version is below 2.
 */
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

public class TestSuiteSettings implements ITestSuiteSettings {
    private final SuiteConfSettings settings = new SuiteConfSettings();

    private final AutConfiguration applicationUnderTest;
       
    /**
     * A new instance starts at VERSION 3; read clears that, so a loaded file with no VERSION entry
     * reports 1.
     */
    public TestSuiteSettings(){
        applicationUnderTest = new AutConfiguration(settings);
        this.setVersion(3);
    }
    
    @Override
    public void read(InputStream is) throws IOException, ParsingException {
        // Clearing first makes the loaded file replace the current entries rather than merging
        // with them.
        settings.clear();
        Reader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8"))); //$NON-NLS-1$
        settings.read(reader);
        // Closing the reader also closes the given stream.
        reader.close();
    }

    @Override
    public void write(OutputStream os) throws IOException {
        Writer writer = new OutputStreamWriter(os, Charset.forName("UTF-8")); //$NON-NLS-1$
        settings.write(writer);
        // Closing the writer flushes the output and closes the given stream.
        writer.close();
    }
    
    @Override
    public int getVersion() {
        // Both a missing entry and a non-integer one, such as "VERSION=abc", give version 1.
        int version;
        try {
            String s = settings.getEntry("VERSION");
            version = Integer.parseInt(s);
        } catch (NoSuchKeyException nske){
            version = 1;
        } catch (NumberFormatException nfe){
            version = 1;
        }
        return version;
    }

    @Override
    public void setVersion(int version) {
        settings.setEntry("VERSION", "" + version);
    }   
    
    @Override
    public IAutConfiguration getApplicationUnderTest() {
        return applicationUnderTest;
    }
    
    public void setEnvVarsFileName(String fileName) {
        settings.setEntry("ENVVARS", fileName);
    }

    @Override
    public List<String> getTestCases() {
        try {
            return settings.getListEntry("TEST_CASES");
        } catch (NoSuchKeyException e) {
            return new ArrayList<String>();
        }
    }

    @Override
    public String getEnvVarsFileName(boolean expand) {
        // Any failure to read ENVVARS, or an empty value, falls back to "envvars".
        String envvars = ""; //$NON-NLS-1$
        try {
            envvars = settings.getEntry("ENVVARS", expand); //$NON-NLS-1$
        } catch (Exception e) {
            // NOP
        }
        if (Utils.isEmpty(envvars)) {
            envvars = "envvars"; //$NON-NLS-1$
        }
        return envvars;
    }

    @Override
    public String getAUT(boolean expand) {
        return applicationUnderTest.getAUT(expand);
    }

    @Override
    public String getJavaMainClass(boolean expand) {
        return applicationUnderTest.getJavaMainClass(expand);
    }

    @Override
    public String getJavaClassPath(boolean expand) {
        return applicationUnderTest.getJavaClassPath(expand);
    }

    @Override
    public void setAUT(String aut) {
        applicationUnderTest.setAUT(aut);
    }

    @Override
    public void setJavaClassPath(String javaClassPath) {
        applicationUnderTest.setJavaClassPath(javaClassPath);
    }

    @Override
    public void setJavaMainClass(String javaMainClass) {
        applicationUnderTest.setJavaMainClass(javaMainClass);
    }

    /**
     * Falls back to the factory's default language id when LANGUAGE is missing. An id the factory
     * does not know is reported as UnsupportedScriptLanguageException, with the language text in
     * the message.
     */
    @Override
    public IScriptLanguage getTestScriptLanguage() {
        IScriptLanguage scriptLanguage = null;
        String language = null;
        
        try {
            language = settings.getEntry("LANGUAGE");
        }
        catch (NoSuchKeyException nske) {
            language = ScriptLanguagesFactory.getDefaultScriptLanguageId();
        }

        try {
            scriptLanguage = ScriptLanguagesFactory.getScriptLanguageForId(IScriptLanguage.Id.valueOf(language));
            return scriptLanguage; 
        }
        catch (UnknownScriptLanguageException e) {
        }
        throw new UnsupportedScriptLanguageException(String.format(Messages.getString("TestSuiteSettings.unsupportedScriptLanguage"), language));
    }

    @Override
    public void setTestScriptLanguage(IScriptLanguage lang) throws InvalidKeyException {
        settings.setEntry("LANGUAGE", lang.getId().toString());
    }

    /**
     * Keeps names unique: the entry is rewritten only when the name was not already present.
     */
    @Override
    public void addTestCase(String testCase) {
        List<String> tcs;
        try {
            tcs = settings.getListEntry("TEST_CASES");
        } catch (NoSuchKeyException e) {
            tcs = new ArrayList<String>();
        }
        
        if (!tcs.contains(testCase)) {
            tcs.add(testCase);
            settings.setListEntry("TEST_CASES", tcs);
        }
    }

    /**
     * Always rewrites TEST_CASES, so removing from a suite without that key stores an empty entry.
     */
    @Override
    public void removeTestCase(String testCase) {
        List<String> tcs;
        try {
            tcs = settings.getListEntry("TEST_CASES");
        } catch (NoSuchKeyException e) {
            tcs = new ArrayList<String>();
        } 
        tcs.remove(testCase);
        settings.setListEntry("TEST_CASES", tcs);
    }
    
    @Override
    public void setTestCases(List<String> names) {
        settings.setListEntry("TEST_CASES", names);
    }
    
    public List<ToolkitWrappers> getToolkitWrappers(){
        return applicationUnderTest.getToolkitWrappers();
    }
    
    public List<String> getAdditionalWrappers(){
        return applicationUnderTest.getAdditionalWrappers();
    }

    @Override
    public List<String> getWrappers() {
       return applicationUnderTest.getWrappers();
    }

    @Override
    public void setWrappers(List<String> wrappers) {
        applicationUnderTest.setWrappers(wrappers);
    }

    @Override
    public boolean getHookIntoSubProcesses() {
        return applicationUnderTest.getHookIntoSubProcesses();
    }

    @Override
    public void setHookIntoSubProcesses(boolean hookIntoSubProcesses) {
        applicationUnderTest.setHookIntoSubProcesses(hookIntoSubProcesses);
    }

    @Override
    public List<String> getAUTArguments(boolean expand) {
        return applicationUnderTest.getAUTArguments(expand);
    }

    @Override
    public void setAUTArguments(List<String> arguments) {
       applicationUnderTest.setAUTArguments(arguments);
    }

    @Override
    public String getWorkingDirectory(boolean expand) {
        return applicationUnderTest.getWorkingDirectory(expand);
    }

    @Override
    public void setWorkingDirectory(String dir) {
        applicationUnderTest.setWorkingDirectory(dir);
    }
    
    /**
     * Versions below 2 default to scheme 1; later versions default to 0.
     */
    static class OptionForVersion
    {
        static int schema(int version)
        {
            if (version < 2)
                return 1;
            return 0;
        }
    }

    /**
     * Checks in order: a Tk wrapper gives 1; no Qt wrapper gives 0. Otherwise NAMINGSCHEME
     * decides: MULTIPROP gives 0, HIERARCHICAL or HIERACHICAL gives 1, and any other value gives
     * 0. A missing key uses the version default, so with Qt and no key, VERSION=1 gives 1 and
     * VERSION=3 gives 0.
     */
    @Override
    public int getNamingScheme()
    {
        if (getWrappers().contains("Tk"))
            return 1;
        if (!getWrappers().contains("Qt"))
            return 0;

        try {
            String ns = settings.getEntry("NAMINGSCHEME");
            if (ns.equals("MULTIPROP")) return 0;
            if (ns.equals("HIERARCHICAL") || ns.equals("HIERACHICAL")) return 1;
        } catch (NoSuchKeyException nske) {
                return OptionForVersion.schema(getVersion());
        } catch (NumberFormatException nfe) {
                return OptionForVersion.schema(getVersion());
        }
        return 0;
    }

    @Override
    public void setNamingScheme(int ns)
    {
        // The assertion is checked only when assertions are enabled; otherwise any nonzero value
        // is stored as HIERARCHICAL.
        assert(ns == 0
               || ns == 1);
        settings.setEntry("NAMINGSCHEME", ns == 0 ? "MULTIPROP"
                                                  : "HIERARCHICAL");
    }

    @Override
    public boolean implicitAUTStart()
    {
        boolean implicitStartOfDefaultAut;
        try {
            String s = settings.getEntry("IMPLICITAUTSTART");
            // Accepts "true", "on", "yes" or any nonzero integer. Any other text fails parseInt
            // and counts as false, so "2" gives true and "no" gives false. A missing key gives
            // true only for suites below version 2.
            implicitStartOfDefaultAut = s.equals("true")
                                        || s.equals("on")
                                        || s.equals("yes")
                                        || (Integer.parseInt(s) != 0);
        } catch (NoSuchKeyException nske) {
            implicitStartOfDefaultAut = (getVersion() < 2);
        } catch (NumberFormatException nfe) {
            implicitStartOfDefaultAut = false;
        }
        return implicitStartOfDefaultAut;
    }

    @Override
    public void setImplicitAUTStart(boolean b)
    {
        // Stores "1" or "0", which the integer branch of implicitAUTStart reads back.
        settings.setEntry("IMPLICITAUTSTART", b ? "1" : "0");
    }
    
    @Override
    public String getObjectMapFile(boolean expand) {
        // A missing or empty OBJECTMAP gives "objects.map".
        String mapFile = ""; //$NON-NLS-1$
        try {
            mapFile = settings.getEntry("OBJECTMAP", expand); //$NON-NLS-1$
        } catch (NoSuchKeyException nske) {
            // NOP
        }
        if (Utils.isEmpty(mapFile)) {
            mapFile = "objects.map"; //$NON-NLS-1$
        }
        return mapFile;
    }

    @Override
    public void setObjectMapFile(String name) {
        settings.setEntry("OBJECTMAP", name);
    }

    /**
     * Hashes and compares by the stored settings entries only; objects of any other type fall back
     * to identity.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((settings == null) ? 0 : settings.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TestSuiteSettings) {
            return settings.equals(((TestSuiteSettings)obj).settings);
        }
        return super.equals(obj);
    }
}
