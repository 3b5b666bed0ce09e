package com.cyvafen.squish.runner;

import com.cyvafen.squish.internal.runner.RunnerManager;

/**
 * Creates the runner manager responsible for controlling the squishrunner.
 */
public class RunnerManagerFactory {
	/**
	 * Each call returns a new, independent manager; nothing is cached or shared between callers.
	 */
	public static IRunnerManager createRunnerManager() {
		return new RunnerManager();
	}
}
