package com.cyvafen.squish.execute;

import com.cyvafen.squish.internal.runner.TestExecutor;

/**
 * Creates the executors the CI plugins run their suites with.
 */
public class TestExecutorFactory {
    /**
     * Each call returns a new executor, so callers never share one.
     */
    public static ITestExecutor createExecutor() {
        return new TestExecutor();
    }
}
