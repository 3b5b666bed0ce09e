/*
 * Gives empty ITestRunnerListener callbacks, so a subclass overrides only the runner events it
 * handles and silently ignores the rest.
 */
package com.cyvafen.squish.runner;

public class TestRunnerListenerAdapter implements ITestRunnerListener {

	@Override
	public void receivedRunnerOutput(String txt) {

	}

	@Override
	public void receivedRunnerId(String runnerId) {

	}

	@Override
	public void receivedAutId(int autId) {

	}

	@Override
	public void applicationRegistered(ITestRunnerListener.AutInformation info) {

	}
	
	@Override
	public void applicationExited(int autId) {

	}

}
