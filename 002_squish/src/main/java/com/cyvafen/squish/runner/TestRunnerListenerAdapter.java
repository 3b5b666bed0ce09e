package com.cyvafen.squish.runner;

public class TestRunnerListenerAdapter implements ITestRunnerListener {

    /**
     * A testcase runner has received an initial runnerid message. Requests will only
     * be accepted after that message was sent.
     */
    public void receivedRunnerId(String id)
    {
    }

    /**
     * A testcase runner has written output (usually logs) to the screen.
     */
    public void receivedRunnerOutput(String txt)
    {
    }
    
    @Override
    public void currentAutIdChanged(int autId) {
    }

    @Override
    public void applicationExited(int autId) {
    }

	/**
	 * Parameter type is spelled fully qualified; it is the same nested AutInformation class.
	 */
	@Override
	public void applicationRegistered(
			com.cyvafen.squish.runner.ITestRunnerListener.AutInformation autInfo) {
		
	}

}
