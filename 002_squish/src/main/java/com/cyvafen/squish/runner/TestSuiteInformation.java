package com.cyvafen.squish.runner;

import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;

/**
 * Holds information about a test suite.
 */
public class TestSuiteInformation {
    /**
     * Both fields are final and set only here; no null checks are made.
     */
    public TestSuiteInformation(String suitedir, ITestSuiteSettings settings) {
        this.directory = suitedir;
        this.settings = settings;
    }

    /** The directory the test suite resides in */
    final public String directory;

    /** The suite settings */
    final public ITestSuiteSettings settings;

    public String getTestSuiteDirectory() {
        return directory;
    }

    public ITestSuiteSettings getTestSuiteSettings() {
        return settings;
    }
}
