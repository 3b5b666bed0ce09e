/*
 * Exception for a test case that could not start; its message names the case and it keeps the
 * wrapped cause.
 */
package com.cyvafen.squish.execute;

public class TestCaseStartException extends Exception {
    public TestCaseStartException(String testcase, Exception wrapped) {
        super(String.format(Messages.getString("TestCaseStartException.message"), testcase), wrapped); //NON-NLS
    }
}
