package com.cyvafen.squish.runner;

/**
 * Told when a runner process has ended.
 */
public interface ITestRunnerExitListener {

	/**
	 * @param exitValue the exit code of the runner process
	 */
	void runnerExited(int exitValue);
}
