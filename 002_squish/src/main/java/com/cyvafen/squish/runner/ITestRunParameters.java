package com.cyvafen.squish.runner;

public interface ITestRunParameters {
	public String	getGlobalScriptDirectories();
	/**
	 * Identifier form is "script:" plus the script name, e.g. script:exporttype.
	 */
	public String getTestCaseIdentifier();				// script:script-name - e.g. script:exporttype
	/**
	 * Multiplier applied to waits during the run.
	 */
	public float getSnoozeFactor();
	public String getResultDirectory();
	public String getReportFileName();
	public RunnerConfig getRunnerConfig();
	public String getReportFormat();
	
	/**
	 * Returns information about the surrounding test suite (if the test
	 * is taking place inside one).
	 */
	public TestSuiteInformation getTestSuiteInformation();
}
