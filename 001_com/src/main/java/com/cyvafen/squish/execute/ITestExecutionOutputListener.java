package com.cyvafen.squish.execute;

/**
 * Receives the text the test runner prints while a test runs, one line per call.
 */
public interface ITestExecutionOutputListener {
    void receivedRunnerOutput(String line);
}
