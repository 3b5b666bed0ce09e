// Stand-in for Bamboo's test collection result: the passed and the failed tests read from a file.
package com.atlassian.bamboo.build.test;

import com.atlassian.bamboo.results.tests.TestResults;

import java.util.List;

public class TestCollectionResult {
    private final List<TestResults> successfulTestResults;
    private final List<TestResults> failedTestResults;

    public TestCollectionResult(List<TestResults> successfulTestResults, List<TestResults> failedTestResults) {
        this.successfulTestResults = successfulTestResults;
        this.failedTestResults = failedTestResults;
    }

    public List<TestResults> getSuccessfulTestResults() {
        return successfulTestResults;
    }

    public List<TestResults> getFailedTestResults() {
        return failedTestResults;
    }
}
