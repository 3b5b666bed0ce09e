/*
 * Holds the tallies and per-test-case details of one test suite run, filled in through
 * package-private increment and setter methods and read through public getters. The counters start
 * at zero and are raised one event at a time by the report handlers in this package. Those
 * handlers also set the suite name and start time when a suite begins, and they may append a
 * TestCaseResult for each test case. Callers read the object once the run or parse is done.
 */
package com.cyvafen.squish;

import java.time.ZonedDateTime;
import java.util.Vector;

public class SquishResult {
    private int passes = 0;
    private int failures = 0;
    private int xpasses = 0;
    private int xfailures = 0;
    private int fatals = 0;
    private int errors = 0;
    private int warnings = 0;
    private int testCases = 0;
    private String suiteName;
    /**
     * Defaults to the moment of construction, so it holds a value even if no suite-start event
     * ever arrives; setStartTimestamp overwrites it when one does.
     */
    private ZonedDateTime startTimestamp = ZonedDateTime.now();
    /**
     * Test case records in arrival order; the newest one is the one that later messages and end
     * times are attached to.
     */
    private Vector<TestCaseResult> testCaseResults = new Vector<TestCaseResult>();
    boolean testAborted = false;
    private int squishrunnerExitCode;

    SquishResult() {
    }

    void incPasses() {
        ++passes;
    }

    void setPasses(int passes) {
        this.passes = passes;
    }

    public int getNumPasses() {
        return passes;
    }

    void incFailures() {
        ++failures;
    }

    void setFailures(int failures) {
        this.failures = failures;
    }

    public int getNumFailures() {
        return failures;
    }

    void incXPasses() {
        ++xpasses;
    }

    void setXPasses(int xpasses) {
        this.xpasses = xpasses;
    }

    public int getNumXPasses() {
        return xpasses;
    }

    void incXFailures() {
        ++xfailures;
    }

    void setXFailures(int xfailures) {
        this.xfailures = xfailures;
    }

    public int getNumXFailures() {
        return xfailures;
    }
    
    void incFatals() {
        ++fatals;
    }

    void setFatals(int fatals) {
        this.fatals = fatals;
    }
    
    public int getNumFatals() {
        return fatals;
    }
    
    void incErrors() {
        ++errors;
    }

    void setErrors(int errors) {
        this.errors = errors;
    }
    
    public int getNumErrors() {
        return errors;
    }
    
    void incWarnings() {
        ++warnings;
    }

    void setWarnings(int warnings) {
        this.warnings = warnings;
    }
    
    public int getNumWarnings() {
        return warnings;
    }
    
    void incTestCases() {
        ++testCases;
    }

    void setTestCases(int testCases) {
        this.testCases = testCases;
    }
    
    public int getNumTestCases() {
        return testCases;
    }

    /**
     * Counts only verification outcomes and leaves out errors, fatals and warnings, so 3 passes, 1
     * failure, 0 expected passes and 2 expected failures give 6.
     */
    public int getNumTests() {
        return passes + failures + xpasses + xfailures;
    }

    void setSuiteName(String suiteName) {
        this.suiteName = suiteName;
    }
    
    public String getSuiteName() {
        return this.suiteName;
    }

    void setStartTimestamp(ZonedDateTime startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
    
    public ZonedDateTime getStartTimestamp() {
        return this.startTimestamp;
    }
    
    void addTestCaseResult(TestCaseResult testCaseResult) {
        this.testCaseResults.add(testCaseResult);
    }

    /**
     * Vector.lastElement throws NoSuchElementException when no test case has been added, so
     * callers check containsTestCases first.
     */
    public TestCaseResult getLastTestCaseResult() {
        return this.testCaseResults.lastElement();
    }
    
    /**
     * Hands out the internal Vector itself, so changes made by the caller show up in this result.
     */
    public Vector<TestCaseResult> getTestCaseResults() {
        return this.testCaseResults;
    }
    
    public boolean containsTestCases() {
        return !this.testCaseResults.isEmpty();
    }

    void setTestAborted(boolean testAborted) {
        this.testAborted = testAborted;
    }
    
    public boolean isTestAborted() {
        return testAborted;
    }

    /**
     * The suite name is only set when a suite-start event is seen, so a result from a run that
     * never reported a suite counts as invalid.
     */
    public boolean isValid() {
        return (null != this.suiteName);
    }
    
    public void setSquishrunnerExitCode(int code) {
        this.squishrunnerExitCode = code;
    }
    
    public int getSquishrunnerExitCode() {
        return this.squishrunnerExitCode;
    }
}
