package com.cyvafen.squish.execute;

/**
 * Thrown when the suite directory cannot be read or is not a test suite.
 */
public class TestSuiteLoadException extends Exception {
    public TestSuiteLoadException(String suiteDir, Throwable cause) {
        // The cause's message fills the reason slot, so cause must not be null here.
        super(String.format(Messages.getString("TestSuiteLoadException.message"), suiteDir, cause.getMessage()), cause); //NON-NLS
    }

    /**
     * Same pattern, for failures that have no underlying exception.
     */
    public TestSuiteLoadException(String suiteDir, String reason) {
        super(String.format(Messages.getString("TestSuiteLoadException.message"), suiteDir, reason)); //NON-NLS
    }
}
