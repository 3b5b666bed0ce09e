package com.cyvafen.squish.runner;

import com.cyvafen.squish.util.SystemProcess;

import java.io.IOException;

/**
 * The interface used to query a test runner instance.
 */
public interface ITestRunner {
	
	/**
	 * Retrieves the {@code SystemProcess} of the runner. To support snippet execution,
	 * spies cannot use this to determine the runner's pid as this always returns null
	 * for Java -> Java snippet execution (there's no process even).
	 * @return the process if one caused the test to run otherwise null.
	 */
	SystemProcess getProcess();

	/**
	 * Requests to terminate the test runner instance.
	 */
	void terminate() throws IOException;
}
