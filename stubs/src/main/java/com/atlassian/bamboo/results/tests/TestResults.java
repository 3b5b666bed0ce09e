// Stand-in for Bamboo's result of one test: class (suite) and method (test case) name, passed or
// failed, and its failure messages.
package com.atlassian.bamboo.results.tests;

import java.util.ArrayList;
import java.util.List;

public class TestResults {
    private final String className;
    private final String methodName;
    private boolean failed;
    private final List<String> errors = new ArrayList<String>();

    public TestResults(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void addError(String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return className + "." + methodName + (failed ? " FAILED " + errors : " passed");
    }
}
