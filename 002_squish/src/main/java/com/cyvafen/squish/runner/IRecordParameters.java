package com.cyvafen.squish.runner;

import java.util.List;

/**
 * Settings a recording is started with, handed to IRunnerManager.startRecorder and
 * startStepRecording.
 */
public interface IRecordParameters {

	public String getScriptSync();
	public boolean disableEventCompression();

	public String getLang();

	public String getApplication();
	public List<String> getApplicationArgs();

	/**
	 * When true the recorder attaches to an application that is already running instead of
	 * launching getApplication().
	 */
	public boolean useRunningApplication();

	public boolean isAttachableApplication();

	public RunnerConfig getRunnerConfig();

	/**
	 * Returns information about the surrounding test suite (if the recording
	 * is taking place inside one).
	 */
	public TestSuiteInformation getTestSuiteInformation();
}
