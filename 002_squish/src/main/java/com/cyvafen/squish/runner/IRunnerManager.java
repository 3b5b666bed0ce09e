package com.cyvafen.squish.runner;

import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.util.ILogBuffer;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface IRunnerManager {
	
	/**
	 * The initial squishserver logging level. Determines the minimum logging
	 * level of data sent to the squishserver.
	 */
	static final Integer DEFAULT_SERVER_LOG_LEVEL = SquishServer.LOG_APPLICATION | SquishServer.LOG_DLLINJECT | SquishServer.LOG_HOOKING | SquishServer.LOG_WRAPPER;

    /**
     * Runs given aut (application under test) using given test suite and possibly
     * some aut specific configuration (see {@link RunnerConfig}).
     */
    public abstract void startApplication(TestSuiteInformation testSuite, String application,
        List<String> applicationArgs, boolean useRunningApplication, RunnerConfig runnerConfig) throws RunnerManagerException;

    /**
     * Starts a web application by launching the webrunner and the webdriver
     * server. If the IDE is configured to launch the web browser, the browser
     * at the provided URL will be launched.
     *
     * @param testSuite the information about the test suite surrounding the web application
     * @param url the URL of the web application
     */
    public abstract void startWebApplication(TestSuiteInformation testSuite, String url) throws RunnerManagerException;

    /**
     * Stops current application under test previously started via {@link #startApplication}.
     */
    public abstract void stopApplication();

    /**
     * For now, we only support one "application needed to be inspected" at a time.
     * For this purpose, this and the {@link #stopInspecting()} functions will do.
     */
    public abstract void startInspecting();

    /**
     * For now, we only support one "application needed to be inspected" at a time.
     * For this purpose, this and the {@link #startInspecting()} functions will do.
     */
    public abstract void stopInspecting();

    /**
     * Executes test case by its ID string using given parameters.
     */
    public abstract ITestDebugger runTestCase(ITestRunParameters runParameters, List<IReportEventHandler> handlers, List<String> autIds) throws IOException, ParserConfigurationException, SAXException, RunnerManagerException;

    /**
     * Check if test suite or test case is still running
     */
    public abstract boolean isTestCaseRunning();

    /**
     * Resumes execution of current test case execution after it was previously
     * stopped by a breakpoint.
     */
    public abstract void resumeTestExecution(ITestDebugger.ResumeTestExecutionMode mode) throws RunnerManagerException;

    /**
     * Aborts execution of current test case execution after it was stopped by a breakpoint.
     */
    public abstract void abortTestExecution() throws RunnerManagerException;

    /**
     * Returns the current active testcase communication object for IPC.
     * Will be null if no testcase or testsuite is currently running.
     */
    public abstract ITestDebugger getActiveDebugger();

    /**
     * Tells the currently active recorder to enter VP (verification point)
     * creation mode, which means instead of recording actions against
     * the AUT, it will wait for creation of VPs.
     */
    public abstract void startVPCreation() throws RunnerManagerException;

    /**
     * Counterpart of startVPCreation; unlike it, this declares no checked exception, so callers
     * need no error handling.
     */
    public abstract void endVPCreation();

    /**
     * Returns true if currently in VP creation mode
     */
    public abstract boolean inVPCreation();

    /**
     * Returns true if the spy is currently running.
     */
    public abstract boolean isSpyRunning();

    /**
     * May be called to determine whether it can be allowed to start a VP creation
     * operation right now or not.
     */
    public abstract boolean isVPCreationAllowed();

    /**
     * Starts an instance of the recorder app, optionally in paused state.
     */
    public abstract void startRecorder( IRecordParameters recordparams, boolean startPaused ) throws RunnerManagerException;

    /**
     * Shuts the recorder down and ends recording, saving the data as testscript
     * and potential object map updates.
     */
    public abstract void endRecording() throws RunnerManagerException;

    /**
     * Interrupts recording and requests the recorder to kill any recording and exit.
     */
    public abstract void cancelRecording() throws RunnerManagerException;

    /**
     * Returns the amount of AUTs currently being managed
     */
    public abstract int getAutCount();

    /**
     * Returns the name of an AUT by an AUT ID given.
     * Will return null for an invalid ID.
     */
    public abstract String getAutNameForAutId(int autId);

    /**
     * Returns true if currently recording. This also is true then the recorder is
     * paused.
     */
    public abstract boolean isRecording();

    /**
     * Returns true if we are not ready for a new recording. This may either be because
     * we are actually recording or test cases running, recorders is not available,
     * runner manager is not initialized, ...
     */
    public abstract boolean hasRecorder();

    /**
     * Listeners receive AUT, recording, inspection and test case events; add and remove take the
     * same instance.
     */
    public abstract void addRunnerEventListener(IRunnerManagerListener listener);
    public abstract void removeRunnerEventListener( IRunnerManagerListener listener );

    /**
     * Separate listener list for inspect runner processes, typed on IInspectRunner.
     */
    public abstract void addInspectRunnerProcessListener(IRunnerProcessListener<IInspectRunner> listener);
    public abstract void removeInspectRunnerProcessListener(IRunnerProcessListener<IInspectRunner> listener);

    /**
     * Returns the runnerlog object this manager writes to. The caller may add and remove listeners
     * as he wishes, but must not dispose() the log object
     */
    public abstract ILogBuffer getRunnerLog();

    /**
     * Sets the log level of the SquishServer, determining which communications
     * get sent from the server to the manager
     */
    public abstract void setServerLogLevel(Integer level);

    /**
     * Returns the list of scriptlanguages supported by this RunnerManager
     */
    public abstract List<IScriptLanguage> getSupportedLanguages();

    /**
     * Shuts all servers down. No more communications with applications will happen.
     */
    public abstract void shutdown();

    /**
     * Sets the executor to use for issuing requests for callbacks back to the gui thread
     */
    public abstract void setRunnableExecutor(RunnableExecutor e);

    /**
     * Should be called every time the object map on disk has changed to update internal caches.
     */
    public abstract void reloadObjectMap();

    /**
     * May be called when requesting a pause on the recording.
     * Note: This operation may take some time to be executed completely and
     * be done. Therefore, the return of this operation is no indication that
     * recording is done yet.
     */
    public abstract void pauseRecording() throws RunnerManagerException;
    /**
     * Pairs with pauseRecording; like it, may throw RunnerManagerException if the recorder cannot
     * be reached.
     */
    public abstract void restartRecording() throws RunnerManagerException;

    /**
     * Takes the same parameter type as startRecorder but has no paused flag.
     */
    public abstract void startStepRecording(IRecordParameters params) throws RunnerManagerException;
}
