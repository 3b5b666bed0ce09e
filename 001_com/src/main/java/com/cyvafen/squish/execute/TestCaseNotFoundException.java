package com.cyvafen.squish.execute;

/**
 * Thrown when a named test case is not a test case directory of the suite.
 */
public class TestCaseNotFoundException extends Exception {
    public TestCaseNotFoundException(String testcase, String suiteDir) {
        // The bundle pattern takes the test case name first, then the suite directory.
        super(String.format(Messages.getString("TestCaseNotFoundException.message"), testcase, suiteDir)); //NON-NLS
    }
}
