/*
 * Supplies empty implementations of IRunnerManagerListener. A listener registered through
 * IRunnerManager.addRunnerEventListener can then override just the AUT, inspection, recording,
 * test case or VP creation events it reacts to. No method keeps state or forwards anything, so by
 * default any event is ignored.
 */
package com.cyvafen.squish.runner;

import com.cyvafen.squish.model.spy.IInspectRunner;

/**
 * Default implementation of IRunnerManagerListener.
 */
public class IRunnerManagerAdapter implements IRunnerManagerListener {

    @Override
	public void autStarted(int autId) {}

    @Override
	public void autStopped( boolean wasMainApplication ) {}
    
    @Override
    public void autHookupFailed( int autId, String errorMessage) {}

    @Override
    public void inspectingStarted() {}

    /**
     * Both inspectingStarted overloads are empty. A subclass that overrides one still gets no
     * handling for the other.
     */
    @Override
    public void inspectingStarted(IInspectRunner spyrunner, boolean recorderIsPaused) { }

    @Override
    public void inspectingStopped(IInspectRunner spyrunner) {}

    @Override
	public void objectNotFoundDebuggingStarted( String id, String msg ) {
	}

    @Override
	public void recordingStarted() {}
    
    @Override
	public void recordedSnippetReceived(String snippet) {}

    @Override
	public void recordingEnded(boolean wasCancelled) {}
    
    @Override
	public void recordingMsgReceived(String msg) {}

    @Override
	public void testcaseStarted( String testcaseId, ITestDebugger testcase ) {}

    @Override
	public void testcaseStopped( ITestDebugger testcase ) {}

    @Override
	public void testcaseStoppedAbnormally( ITestDebugger testcase ) {}

    @Override
	public void vpCreationStarted( boolean recorderIsPaused ) {}

    @Override
	public void vpCreationEnded() {}

    @Override
	public void lastAutExitedAndNoFurtherStarted() {}

    /**
     * Receives the manager itself as debugger, so an override can query or act on it. This base
     * discards it.
     */
    @Override
	public void missingStep(IRunnerManager debugger, int scriptid, String scriptObjectId) {
		
	}

}
