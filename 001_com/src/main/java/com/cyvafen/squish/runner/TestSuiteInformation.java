/*
 * Pairs a test suite directory with its suite settings, which RunnerProcessFactory reads for the
 * suite path, working directory and the application's toolkit wrappers.
 */
package com.cyvafen.squish.runner;

import com.cyvafen.squish.model.fs.utils.FileSystemBasedUtils;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.model.suitesettings.ParsingException;
import com.cyvafen.squish.model.suitesettings.TestSuiteSettingsFactory;

import java.io.FileInputStream;
import java.io.IOException;

public class TestSuiteInformation {
    private String suitedir;
    private ITestSuiteSettings settings;
    
    /**
     * Reads the settings from the file that FileSystemBasedUtils locates for this directory; a
     * missing file surfaces as an IOException.
     */
    public TestSuiteInformation(String suitedir) throws IOException, ParsingException {
        this.suitedir = suitedir;
        settings = TestSuiteSettingsFactory.createTestSuiteSettings();
        settings.read(new FileInputStream(FileSystemBasedUtils.getTestSuiteSettingsFile(suitedir)));
    }
    
    /**
     * Uses settings that are already loaded and does not touch the file system.
     */
    public TestSuiteInformation(String suitedir,ITestSuiteSettings settings) {
        this.suitedir = suitedir;
        this.settings = settings;
    }
    
    public String getTestSuiteDirectory() {
        return suitedir;
    }
    
    public ITestSuiteSettings getTestSuiteSettings() {
        return settings;
    }
}
