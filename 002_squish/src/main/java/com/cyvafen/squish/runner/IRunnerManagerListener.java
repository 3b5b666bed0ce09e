/*
 * Defines the callbacks an IRunnerManager sends to listeners added with addRunnerEventListener.
 * They cover AUT lifecycle, spy inspection, recording, test case execution and VP creation.
 * IRunnerManagerAdapter gives empty versions of all of them.
 */
package com.cyvafen.squish.runner;

import com.cyvafen.squish.model.spy.IInspectRunner;

public interface IRunnerManagerListener {
    void autStarted(int autId);
    /**
     * IRunnerManagerAdapter names this parameter wasMainApplication. Only its type and position
     * matter to implementers.
     */
    void autStopped( boolean mainApplicationChanged );
    void autHookupFailed( int autId, String errormsg );

    /**
     * Called when an AUT exits (properly or abnormally) while no other AUTs
     * are present and no further AUTs are being started
     */
    void lastAutExitedAndNoFurtherStarted();

    void inspectingStarted();
    void inspectingStarted(IInspectRunner spyrunner, boolean recorderIsPaused);
    void inspectingStopped(IInspectRunner spyrunner);

    void objectNotFoundDebuggingStarted( String id, String msg );

    void recordingStarted();
    void recordedSnippetReceived(String snippet);
    void recordingEnded(boolean wascancelled);
    void recordingMsgReceived(String msg);

    void testcaseStarted( String testcaseId, ITestDebugger testcase );
    void testcaseStopped( ITestDebugger testcase );
    void testcaseStoppedAbnormally( ITestDebugger testcase );

    void vpCreationStarted( boolean recorderIsPaused);
    void vpCreationEnded();

    /**
     * Carries the script id and script object id of the missing step, together with the manager
     * that raised it.
     */
    void missingStep(IRunnerManager debugger, int scriptid, String scriptObjectId);
}
