/*
 * Coordinates the external runner processes behind test work: an app starter that launches the
 * application under test, a debugger that runs one test case, a recorder, and one spy per
 * registered application. A single UIAction mode field records what the user is doing.
 * Asynchronous callbacks (applicationRegistered, applicationExited, spyReady, spyQuitted,
 * recorderQuitted, runnerExited) read that mode to decide which process to start next and which
 * IRunnerManagerListener events to fire. Spies therefore start only after an application
 * registers, and recording on a running application starts only after the last connected spy
 * quits. Each listener call is wrapped so that one failing listener is logged and does not stop
 * the others.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.model.fs.utils.FileSystemBasedUtils;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.model.scriptlanguages.UnknownScriptLanguageException;
import com.cyvafen.squish.model.spy.ISpy;
import com.cyvafen.squish.model.spy.ITestSpyListener;
import com.cyvafen.squish.model.spy.SpyData;
import com.cyvafen.squish.model.suitesettings.ParsingException;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.IRecordParameters;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.IRunnerManagerListener;
import com.cyvafen.squish.runner.IRunnerProcessListener;
import com.cyvafen.squish.runner.ISpyParameters;
import com.cyvafen.squish.runner.IStartAppListener;
import com.cyvafen.squish.runner.ITestDebugger;
import com.cyvafen.squish.runner.ITestRecorderEventListener;
import com.cyvafen.squish.runner.ITestRunParameters;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.ITestRunnerListener;
import com.cyvafen.squish.runner.Messages;
import com.cyvafen.squish.runner.RunnerConfig;
import com.cyvafen.squish.runner.RunnerManagerException;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.TestDebuggerEventAdapter;
import com.cyvafen.squish.runner.TestRunnerListenerAdapter;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.server.ServerMonitor;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.IEventDispatcher;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.Pair;
import com.cyvafen.squish.util.ProcessBasedGrowingFileInputStream;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.SystemProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RunnerManager implements IRunnerManager
{

	/**
	 * Tracks the registered applications by id. The main id is the first application registered
	 * while none was known, and the current id is the latest registered or selected one; -1 in
	 * either means none.
	 */
	private class AutManager
	{
		private int 							mainApplicationId;
		private int 							currentApplicationId;
		private final Map<Integer, ITestRunnerListener.AutInformation> 	knownAutIds = new HashMap<Integer, ITestRunnerListener.AutInformation>();


		public AutManager()
		{
			clear();
		}

		/**
		 * The main id is taken only when the table was empty before this call. For example,
		 * registering 5 and then 7 leaves main = 5 and current = 7. Registering an id that is
		 * already known replaces its information.
		 */
		void addAut( ITestRunnerListener.AutInformation info )
		{
			if( !hasAuts() ) {
				mainApplicationId = info.autId;
			}
			currentApplicationId = info.autId;
			knownAutIds.put( info.autId, info );
		}

		/**
		 * The main id is not handed on to another remaining application. After registering 5 and 7
		 * and removing 5, main is -1 while current stays 7.
		 */
		boolean removeAut( int autId )
		{
			boolean wasMainApplication = false;
			if( autId == mainApplicationId ) {
				mainApplicationId = -1;
				wasMainApplication = true;
			}
			if( autId == currentApplicationId ) {
				currentApplicationId = -1;
			}
			knownAutIds.remove( autId );
			return wasMainApplication;
		}

		int getAutCount()
		{
			return knownAutIds.size();
		}

		/**
		 * Unknown ids are ignored, so the current id only ever points at a registered application
		 * or -1.
		 */
		void setCurrentContextAutId( int autId )
		{
			if( hasAutId(autId) ) {
				currentApplicationId = autId;
			}
		}

		int getCurrentApplicationId()
		{
			return currentApplicationId;
		}

		boolean hasAutId( int autId )
		{
			return knownAutIds.containsKey( autId );
		}

		boolean hasAuts()
		{
			return knownAutIds.size() > 0;
		}

		Iterable<Integer> allAutIds()
		{
			return knownAutIds.keySet();
		}

		String getAutName( int autId, String fallback )
		{
			if( hasAutId(autId) ) {
				return knownAutIds.get( autId ).autName;
			}
			else {
				return fallback;
			}
		}

		/**
		 * Answers from the two ids, not from the table. If 5 and 7 are registered,
		 * receivedAutId(5) makes 5 current, and 5 then exits, both ids are -1 and this returns
		 * false even though 7 is still known.
		 */
		boolean applicationIsRunning()
		{
			return mainApplicationId > -1 || currentApplicationId > -1;
		}


		private void clear()
		{
			mainApplicationId = -1;
			currentApplicationId = -1;
			knownAutIds.clear();
		}

		/**
		 * Returns -1 for an id that is not registered, including -1 itself.
		 */
		public int getAutServerPort(final int autId) {
			if (hasAutId(autId)) {
				return knownAutIds.get( autId ).serverPort;
			} else {
				return -1;
			}
		}

		/**
		 * Returns null for an id that is not registered.
		 */
		public String getAutServerHost(final int autId) {
			if (hasAutId(autId)) {
				return knownAutIds.get( autId ).serverHost;
			} else {
				return null;
			}
		}
	}


	/**
	 * The user-level mode. Callbacks compare against it to choose between starting a spy, starting
	 * a recorder, or only notifying listeners. It is null after a recording has fully ended.
	 */
	enum UIAction
	{
		StartAndSpy,			/* User started AUT and spy is running, no test case running */
		StartAndRecord,  		/* User started AUT and started recording */
		RecordRunningApp,		/* Record with spy running on AUT */
		StopStartAndRecord, 	/* AUT running, test case not running, user starts recording */
		VPOnRecording,   		/* VP creation while recording */
		VPOnDebugging,   		/* VP creation while running test  */
		EndRecording,			/* User just clicked end recording */
		CancelRecording,		/* User has clicked cancel recording */
		CancelRecordingOnRunningApp,		/* User has clicked cancel recording */
		RecordingPaused,        /* Used pauses recording, but has not clicked stop yet */
		RunApplication,  		/* User started application, but testcase not running */
		CancelExecution,	    /* User has clicked cancel execution */
		Debugging,       		/* Test running (debugging), no recording */
		ObjectNotFoundDebugging /* Debugging, but spy not running yet on the application that had
								 * the error
								 */
	};

	/**
	 * Set the log level for the squishserver started by the RunnerManager
	 *
	 * @param logLevel
	 *            How verbose the squish server should log.
	 */
	public void setServerLogLevel( Integer logLevel ) {
		// Read each time a runner process is created, so a change affects only processes started
		// afterwards.
		this.serverLogLevel = logLevel;
	}

	private Integer serverLogLevel = DEFAULT_SERVER_LOG_LEVEL;

	/**
	 * Runner that launches the application. It is replaced on every start and set to null by
	 * stopApplication.
	 */
	private StartAppRunner						appStarter;

	/**
	 * Non-null exactly while a test case run is active. runnerExited clears it, and
	 * isTestCaseRunning depends on that.
	 */
	private TestDebugger						debugger;

	/**
	 * Non-null from startRecordRunner until recorderQuitted finishes. Several methods refuse to
	 * act, or return early, while it is set.
	 */
	private TestRecorder						recorder;

	/**
	 * Every spy that has been created, added before its process is attached, so isSpyRunning and
	 * the count comparison in spyReady include spies that are still starting.
	 */
	private Collection<ISpy> 				inspectRunners = new LinkedList<ISpy>();

	/**
	 * Only spies that reported spyReady. Stopping spies terminates only these, and spyQuitted acts
	 * only when this becomes empty.
	 */
	private Collection<ISpy> 				connectedSpyRunners = new LinkedList<ISpy>();

	/**
	 * actionBeforeVp and actionBeforePauseRecord hold the mode to restore after verification point
	 * creation or a recording pause.
	 */
	private UIAction 							currentAction, actionBeforeVp, actionBeforePauseRecord;

	private void setCurrentUIAction( UIAction action )
	{
		Logging.log().finer("RunnerManager, setting UIAction to " + action);
		this.currentAction = action;
	}

	/**
	 * Set when recording launched the application itself. recorderQuitted then stops the
	 * application after a normal end, or after a plain cancel.
	 */
	private boolean closeApplicationOnEndRecording = false;

	private final IEventDispatcher<IRunnerManagerListener>		runnerEventDispatcher = new EventDispatcher<IRunnerManagerListener>();

	private final IEventDispatcher<IRunnerProcessListener<ISpy>>
												inspectRunnerProcessListeners
												= new EventDispatcher<IRunnerProcessListener<ISpy>>();

	private final ILogBuffer							runnerLog;

	private final ITestRunnerListener runnerListener;

	/**
	 * Kept so that a recorder started later from a callback (registration, last spy quitting,
	 * restart after pause) uses the parameters of the last startRecorder call.
	 */
	private IRecordParameters						lastRecordParameters = null;

	/**
	 * Suite of the most recent start or test run. New spies need it for the naming scheme and
	 * process creation, so it must be set before any spy starts.
	 */
	private TestSuiteInformation						localSuiteInfo = null;

	/**
	 * Replaced on every application registration, and by startVPCreation while recording. Spies
	 * restarted after the recorder quits use it.
	 */
	private ISpyParameters							localSpyParameters = null;

	/**
	 * Details of the failed object lookup, handed to listeners once all spies are connected in
	 * ObjectNotFoundDebugging mode.
	 */
	private String										objectLookupErrorFailedObjectName = null;
	private String										objectLookupErrorFailedMessage = null;

	private RunnableExecutor	runnableExecutor = null;

	private AutManager auts = new AutManager();


	public ILogBuffer getRunnerLog()
	{
		return runnerLog;
	}

	/**
	 * Only the first non-null executor is kept, and later calls are ignored. Runners created
	 * before this call receive null.
	 */
	public void setRunnableExecutor (RunnableExecutor re)
	{
		if (runnableExecutor == null) {
			runnableExecutor = re;
		}
	}

	/**
	 * Builds one listener and shares it between the app starter and the debugger, so registrations
	 * from either kind of runner update the same application table.
	 */
	public RunnerManager()
	{
		runnerLog = new LimitedLog(4096);
		runnerListener = new TestRunnerListenerAdapter () {
			public void receivedAutId (int autId)
			{
				auts.setCurrentContextAutId( autId );
			}

			// Makes spy parameters for the new application and records it. It then acts on the
			// mode: in StartAndSpy or Debugging it starts a spy for this application. In
			// StartAndRecord it starts a recorder that begins recording at once, and in
			// StopStartAndRecord one that does not. The recorder == null guards keep a second
			// registration from starting a second recorder.
			public void applicationRegistered(final ITestRunnerListener.AutInformation info)
			{
				try {
					localSpyParameters = new ISpyParameters() {
						public int getAutId()
						{
							return info.autId;
						}
						public ISpy.SpyMode getSpyMode()
						{
							return ISpy.SpyMode.Spy;
						}
						public String getUrl()
						{
							return null;
						}
					};

					auts.addAut( info );

					if( currentAction == UIAction.StartAndSpy || currentAction == UIAction.Debugging )
					{
						startInspectRunner( localSpyParameters, info.autId );
					}
					else if (currentAction == UIAction.StartAndRecord) {
						if (recorder == null) {
							startRecordRunner (lastRecordParameters, localSuiteInfo, true);
						}
					}
					else if (currentAction == UIAction.StopStartAndRecord) {
						if (recorder == null) {
							startRecordRunner (lastRecordParameters, localSuiteInfo, false);
						}
					}
					else if (currentAction == UIAction.RunApplication) {
						// nothing
					}
					else {
						Logging.log().warning("RunnerManager: unexpected State: " + currentAction + " when applicationRegistered");
					}
				} catch (RunnerManagerException e) {
					Logging.logException(e);
				} catch (IOException e) {
					Logging.logException(e);
				}

				// autStarted is sent even if starting the spy or recorder above failed.
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.autStarted(info.autId);
					}
					catch (final Throwable t) {
						Logging.logException(t);
					}
				}
			}

			// Listeners learn whether the main application ended, and then the first connected spy
			// for that id is stopped.
			public void applicationExited(int autId)
			{
				final boolean wasMainApplication = auts.removeAut( autId );

				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.autStopped(wasMainApplication);
					}
					catch (final Throwable t) {
						Logging.logException(t);
					}
				}
				stopSpyProcess( autId );
			}
		};
	}

	/**
	 * When no application is given, or it equals the suite's configured AUT, the suite's AUT and
	 * arguments are used, and the attachable flag and given arguments are ignored. Otherwise the
	 * given application and arguments are used. Missing or unreadable suite settings are thrown
	 * before any process starts.
	 */
	public void startApplication(String suitedir,
								 String cwd,
								 String application,
								 List<String> appArgs,
								 boolean isAttachable,
								 RunnerConfig runnerConfig) throws RunnerManagerException
	{
		try {
			setCurrentUIAction(UIAction.StartAndSpy);

			localSuiteInfo = createTestSuiteInformation(suitedir);
			if (application == null
					|| application.equals(localSuiteInfo.getTestSuiteSettings().getAUT(true)))
			{
				startAppStarterRunner(localSuiteInfo,runnerConfig);
			}
			else
			{
				startAppStarterRunner(localSuiteInfo,application,appArgs, isAttachable,runnerConfig);
			}
			/* Note that we start the spyrunner when the runner confirms that application has started */
		} catch (IOException e) {
			throw new RunnerManagerException( Messages.getString("RunnerManager.errorStartingSquishRunner"), e );
		}
	}

	/**
	 * A null url returns without changing the mode or starting anything.
	 */
	public void startWebApplication(String suitedir, String url)
			throws RunnerManagerException
	{
		if(url == null)
			return;
		setCurrentUIAction(UIAction.StartAndSpy);
		localSuiteInfo = createTestSuiteInformation(suitedir);
		try {
			startWebAppStarterRunner(localSuiteInfo, url);
			/* Note that we start the spyrunner when the runner confirms that application has started */
		} catch (IOException ioe) {
			throw new RunnerManagerException(Messages.getString("RunnerManager.errorStartingSquishRunner"), ioe);
		}
	}

	public int getAutCount()
	{
		return auts.getAutCount();
	}

	public String getAutNameForAutId( int autId )
	{
		return auts.getAutName( autId, "<unknown>" );
	}


	/**
	 * The application table is cleared before spies are stopped, so applicationIsRunning is
	 * already false when spy callbacks run. An IOException from terminating is ignored, and the
	 * starter reference is dropped in every case. autStopped(true) is sent even when nothing was
	 * running.
	 */
	public void stopApplication()
	{
		auts.clear();
		try {
			stopSpyProcesses();
			if (appStarter != null) {
				if (SquishServer.getInstance().getServerMonitor() != null) {
					SquishServer.getInstance().getServerMonitor().removeRunner(appStarter);
				}
				appStarter.terminate();
				appStarter.removeTestRunnerListener(runnerListener);
			}

		} catch (IOException ioe) {
		} finally {
			appStarter = null;
		}
		for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
			try {
				l.autStopped(true);
			}
			catch (final Throwable t) {
				Logging.logException(t);
			}
		}
	}


    /**
     * Starts one spy per known application. Because the exceptions are caught outside the loop,
     * the first failure skips the spies for the remaining applications.
     */
    private void startAllInspectRunners(  )
    {
    	try {
            for (final Integer autId : auts.allAutIds())
            {
            	startInspectRunner(new ISpyParameters() {
					public int getAutId()
					{
						return autId;
					}
					public ISpy.SpyMode getSpyMode()
					{
						return ISpy.SpyMode.Spy;
					}
					public String getUrl()
					{
						return null;
					}
				}, autId);
            }
		} catch (RunnerManagerException e) {
			Logging.logException(e);
		} catch (IOException e) {
			Logging.logException(e);
		}
    }

	public void startInspecting()
	{
		startInspecting (UIAction.Debugging);
	}

	/**
	 * The stored name and message are read in spyReady once every spy has connected.
	 */
	private void startInspectingForObjectLookupError (
            String objectName, String errorMsg)
    {
        this.objectLookupErrorFailedObjectName  = objectName;
        this.objectLookupErrorFailedMessage     = errorMsg;

        startInspecting(UIAction.ObjectNotFoundDebugging);
    }

	/**
	 * The mode is set even when no application is current. Spies start only when a current id
	 * exists, and then one starts for every known application.
	 */
	private void startInspecting(UIAction action)
	{
		setCurrentUIAction(action);
		if( auts.getCurrentApplicationId() > -1 ) {
			startAllInspectRunners();
		}
	}

	public void stopInspecting()
	{
		// no need for differentiation
		stopSpyProcesses();
	}

	/**
	 * Copies the caller's handlers and passes the copy to testcaseAboutToBeStarted listeners. That
	 * same copy then goes to the parser thread, so the caller's list is left unchanged.
	 */
	public TestDebugger runTestCase(ITestRunParameters runParams,
			List<IReportEventHandler> resultHandlers
			)throws IOException, ParserConfigurationException, SAXException, RunnerManagerException
	{

		setCurrentUIAction(UIAction.RunApplication);
		List<IReportEventHandler> handlers = new LinkedList<IReportEventHandler>();
		handlers.addAll(resultHandlers);
		notifyTestCaseAboutToBeStarted(handlers);

		final String reportFileName = runParams.getReportFileName();
     	final File reportFile;
     	// A null or empty name falls back to a temporary file that is deleted when the JVM exits.
     	if( reportFileName != null && reportFileName.length() > 0 ) {
     		reportFile = new File(reportFileName);
     	} else {
			reportFile = File.createTempFile("squish-report", null);
			reportFile.deleteOnExit();
		}

     	debugger = new TestDebugger(this, runnableExecutor);
     	debugger.setReportFile(reportFile.getCanonicalPath());
     	debugger.addTestRunnerListener(runnerListener);
     	// Pausing at a breakpoint, at a failed object lookup, or on suspension starts spies.
     	// Resuming stops the connected spies again.
     	debugger.addEventListener(new TestDebuggerEventAdapter(){
     		public void breakpointHit( String file, int lineNumber )
     		{
     			startInspecting();
     		}
     		public void breakedOnObjectLookupError(String file, int lineNumber,
    				String objectName,
    				String errorMsg )
    		{
                startInspectingForObjectLookupError(objectName, errorMsg);
    		}
     		public void suspended( String file, int lineNumber )
     		{
     			startInspecting();
     		}
     		public void resumed()
     		{
     			super.resumed();
     			stopSpyProcesses();
     		}
     	});

     	debugger.addTestRunnerExitListener(new ITestRunnerExitListener() {
			// The debugger is captured first because the field is cleared below, and listeners
			// still receive this instance.
			public void runnerExited(int exitValue) {
				final TestDebugger dbg = debugger;
				if (SquishServer.getInstance().getServerMonitor() != null) {
					SquishServer.getInstance().getServerMonitor().removeRunner(debugger);
				}
				try {
					// Waits at most 60 seconds for the parser to finish the report. Any fixup XML
					// it produced is then appended in UTF-8 to the report file.
					dbg.getParserThread().join(60000);
					final String fixupXml = dbg.getParserThread().getFixupXml();
					if (fixupXml != null && fixupXml.length() > 0) {
				 		try {
				 			FileOutputStream fos = new FileOutputStream(dbg.getReportFile(), true);
				 			try {
				 				fos.write(fixupXml.getBytes("UTF-8"));
				 			} finally {
				 				fos.close();
				 			}
				 		} catch (IOException e) {
				 			Logging.logException("Could not fixup test result", e);
				 		}
					}
				} catch (InterruptedException e) {
					Logging.logException(e);
				}
				// Clearing the debugger and the application table here makes isTestCaseRunning and
				// applicationIsRunning false before listeners are told. A non-zero exit value is
				// reported as an abnormal stop.
				debugger = null;
				auts.clear();
				if( exitValue != 0 ) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.testcaseStoppedAbnormally(dbg);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}
				}
				else {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.testcaseStopped(dbg);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}
				}
				stopSpyProcesses();
			}
     	});

     	String testCase = runParams.getTestCaseIdentifier();
     	localSuiteInfo = createTestSuiteInformation(runParams.getTestSuiteIdentifier());

     	// The process is created only after all listeners are attached. The parser thread reads
     	// the report file as it grows while that process writes it.
     	SystemProcess p = RunnerProcessFactory.getDebuggerRunner(
     			runParams, reportFile, serverLogLevel );

     	XmlParserThread parserThread = new XmlParserThread(new ProcessBasedGrowingFileInputStream(p, reportFile), handlers);
    	parserThread.start();

     	debugger.attachToProcess(p);
     	debugger.setParserThread(parserThread);

     	notifyTestCaseStarted(testCase,debugger);
     	return debugger;
	}

	public boolean isTestCaseRunning()
	{
		return debugger != null;
	}

	/**
	 * Saves the mode and asks the recorder to end. In RecordingPaused mode recorderQuitted
	 * delivers the snippet but leaves the mode unchanged, and it clears the recorder, which
	 * restartRecording requires.
	 */
	public void pauseRecording() throws RunnerManagerException
	{
		if( recorder == null ) {
			throw new RunnerManagerException("Error, cannot pause recording when no recorder is running");
		}
		actionBeforePauseRecord = this.currentAction;
		setCurrentUIAction(UIAction.RecordingPaused);
		try {
			recorder.sendEndRecord();
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	/**
	 * Only valid once the paused recorder has quitted. It restores the saved mode and starts a
	 * fresh recorder without an immediate record start.
	 */
	public void restartRecording() throws RunnerManagerException {
		if( this.recorder != null ) {
			throw new RunnerManagerException("Error, cannot restart recording when recorder is still running");
		}
		setCurrentUIAction(actionBeforePauseRecord);
		try {
			startRecordRunner(lastRecordParameters, localSuiteInfo, false);
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	public void startVPCreation() throws RunnerManagerException {
		startVPCreation(localSpyParameters);
	}

	/**
	 * Does nothing if a verification point is already in progress. While recording, it ends the
	 * recorder, and recorderQuitted in VPOnRecording delivers the snippet and restarts spies using
	 * the given parameters. While debugging, it starts a spy if none exists, whose spyReady
	 * reports vpCreationStarted(false), or else reports it at once. With neither running, only
	 * actionBeforeVp is updated.
	 */
	public void startVPCreation(ISpyParameters spyParameters) throws RunnerManagerException
	{
		if( inVPCreation() ) return;
		try {
			actionBeforeVp = currentAction;
			if( recorder != null ) {
				setCurrentUIAction(UIAction.VPOnRecording);
				localSpyParameters = spyParameters;
				recorder.sendEndRecord();
			} else if( debugger != null ) {
				setCurrentUIAction(UIAction.VPOnDebugging);
				if( !isSpyRunning() )
				{
					// Passing the current id, possibly -1, lets startInspectRunner fall back to
					// the id inside spyParameters.
					startInspectRunner(spyParameters, auts.getCurrentApplicationId());
				}
				else {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.vpCreationStarted(false);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}


	/**
	 * Restores the mode saved by startVPCreation. In the recording case it also stops the spies,
	 * and spyQuitted in the restored mode (RecordRunningApp or StartAndRecord) then starts a new
	 * recorder.
	 */
	public void endVPCreation()
	{
		if( currentAction == UIAction.VPOnDebugging )
		{
			setCurrentUIAction(actionBeforeVp);
			for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
				try {
					l.vpCreationEnded(false);
				}
				catch (final Throwable t) {
					Logging.logException(t);
				}
			}
		}
		else if( currentAction == UIAction.VPOnRecording )
		{
			setCurrentUIAction(actionBeforeVp);
			stopSpyProcesses();
			for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
				try {
					l.vpCreationEnded(false);
				}
				catch (final Throwable t) {
					Logging.logException(t);
				}
			}
		}
	}

	public boolean inVPCreation()
	{
		return currentAction == UIAction.VPOnRecording
			|| currentAction == UIAction.VPOnDebugging;
	}

	/**
	 * Counts created spies, including ones still starting, not only connected ones.
	 */
	public boolean isSpyRunning() {
		return inspectRunners.size() > 0;
	}

	/**
	 * Returns at once if a recorder exists. A running application with a spy and
	 * useRunningApplication stops the spies, and spyQuitted starts the recorder once the last one
	 * is gone. A running application with a spy otherwise is stopped and relaunched, and
	 * applicationRegistered starts the recorder. A running application without a spy, or no
	 * application anywhere, leaves everything unchanged apart from the stored parameters.
	 */
	public void startRecorder(IRecordParameters recordParameters,
							  boolean isWeb) throws RunnerManagerException
	{
		try {
			if( recorder != null ) return;
			lastRecordParameters = recordParameters;
			if( applicationIsRunning() )
			{
				if( isSpyRunning() && recordParameters.useRunningApplication() )
				{
					closeApplicationOnEndRecording = false;
					setCurrentUIAction(UIAction.RecordRunningApp);
					stopSpyProcesses();
				}
				else if( isSpyRunning() )
				{
					setCurrentUIAction(UIAction.StopStartAndRecord);
					closeApplicationOnEndRecording = true;
					stopApplication();
					TestSuiteInformation suiteInfo = createTestSuiteInformation(
							recordParameters.getTestSuiteDirectory() );
					if (isWeb) {
						startWebAppStarterRunner(suiteInfo, recordParameters.getApplication());
					} else {
						if( recordParameters.getApplication() != null ) {
							startAppStarterRunner(suiteInfo, recordParameters.getApplication(), recordParameters.getApplicationArgs(),
								recordParameters.isAttachableApplication(), recordParameters.getRunnerConfig());
						} else {
							startAppStarterRunner(suiteInfo, recordParameters.getRunnerConfig());
						}
					}
				}/* Will start when runner has started application */
			}
			else if( recordParameters.getApplication() != null )
			{
				/* No running application, we will need to start AUT */
				setCurrentUIAction(UIAction.StartAndRecord);
				closeApplicationOnEndRecording = true;
				TestSuiteInformation suiteInfo = createTestSuiteInformation(
						recordParameters.getTestSuiteDirectory() );
				if( suiteInfo == null ) {
					throw new RunnerManagerException(Messages.getString("RunnerManager.recordingWithoutAppError"));
				}
				localSuiteInfo = suiteInfo;
				if (isWeb) {
					startWebAppStarterRunner(suiteInfo, recordParameters.getApplication());
				} else {
					startAppStarterRunner(suiteInfo, recordParameters.getApplication(), recordParameters.getApplicationArgs(),
						recordParameters.isAttachableApplication(), recordParameters.getRunnerConfig());
				}
				/* Will start recording when runner has started application */
			}
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	/**
	 * Checks that the directory is a test suite before reading its settings. Parsing and I/O
	 * failures are rethrown as RunnerManagerException, so a null result is never returned.
	 */
	private TestSuiteInformation createTestSuiteInformation(String suitedir)
			throws RunnerManagerException
	{
		if( ! FileSystemBasedUtils.isTestSuiteDirectory( new File(suitedir) ) ) {
			throw new RunnerManagerException( "Cannot start recording without a testsuite" );
		}

		try {
			return new TestSuiteInformation( suitedir );
		} catch (ParsingException e) {
			throw new RunnerManagerException( "Cannot read testsuite settings", e );
		} catch (IOException ioe) {
			throw new RunnerManagerException( "Cannot read testsuite settings", ioe );
		}
	}

	public boolean hasRecorder()
	{
		return recorder != null;
	}

	public boolean isRecording()
	{
		// Also true while a verification point is made during recording, when the recorder has
		// already quitted.
		return currentAction == UIAction.VPOnRecording || recorder != null;
	}

	public void endRecording() throws RunnerManagerException
	{
		try {
			// RecordRunningApp is kept so that recorderQuitted restarts spies and can return to
			// Debugging. The mode is changed even if no recorder is running.
			if( currentAction != UIAction.RecordRunningApp )
				setCurrentUIAction(UIAction.EndRecording);
			if( recorder == null ) return;
			recorder.sendEndRecord();
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	/**
	 * The debugger is killed in every case, even after a successful terminate. When terminate
	 * throws, the exception is raised after the kill.
	 */
	public void abortTestExecution() throws RunnerManagerException
	{
		setCurrentUIAction(UIAction.CancelExecution);
		if( debugger == null ) return;

		try {
			debugger.terminate();
		} catch (IOException ioe) {
			throw new RunnerManagerException("Couldn't terminate properly, killing process", ioe);
		} finally {
			debugger.kill();
		}
	}

	public void resumeTestExecution(
	        ITestDebugger.ResumeTestExecutionMode mode)
     		throws RunnerManagerException
     	{
		// The mode is set before resuming. A failed resume kills the debugger process before the
		// exception is thrown.
		setCurrentUIAction(UIAction.Debugging);
		if( debugger == null ) return;

		try {
			debugger.resume( mode );
		} catch (IOException e) {
			debugger.kill();
			throw new RunnerManagerException("Couldn't resume properly, killing process", e);
		}
	}

	public void cancelRecording() throws RunnerManagerException
	{
		try {
			// The cancel mode chosen here decides what recorderQuitted does. On a running
			// application it goes back to StartAndSpy and restarts spies. A plain cancel stops a
			// self-launched application and clears the mode.
			if( currentAction == UIAction.RecordRunningApp )
				setCurrentUIAction(UIAction.CancelRecordingOnRunningApp);
			else
				setCurrentUIAction(UIAction.CancelRecording);
			if( recorder == null ) return;
			recorder.terminate();
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	public void addRunnerEventListener(IRunnerManagerListener l)
	{
		runnerEventDispatcher.addListener(l);
	}

	public void removeRunnerEventListener(IRunnerManagerListener l)
	{
		runnerEventDispatcher.removeListener(l);
	}

	public void addInspectRunnerProcessListener(IRunnerProcessListener<ISpy> l)
	{
		inspectRunnerProcessListeners.addListener(l);
	}

	public void removeInspectRunnerProcessListener(IRunnerProcessListener<ISpy> l)
	{
		inspectRunnerProcessListeners.removeListener(l);
	}

	/**
	 * Listeners are registered before the process is attached so that no early registration or
	 * exit event is missed. A failed hook sanity check is reported as autHookupFailed.
	 */
	private void startAppStarterRunner(TestSuiteInformation suiteinfo, String application,List<String> applicationArgs, boolean isAttachableApplication, RunnerConfig runnerConfig) throws IOException
	{
		appStarter = new StartAppRunner(this, runnableExecutor);
		appStarter.addTestRunnerListener(runnerListener);
		appStarter.addStartAppListener( new IStartAppListener () {
			public void sanityCheckFailed(final int autId, final String msg)
			{
				notifyAppHookFailed(autId, msg);
			}
		} );
		appStarter.addTestRunnerExitListener(new ITestRunnerExitListener () {
			public void runnerExited(int exitValue)
			{
				notifyAppStarterExited(exitValue);
			}
		});
		SystemProcess p;
		p = RunnerProcessFactory.getAppStarterRunner(suiteinfo, application, applicationArgs, serverLogLevel, isAttachableApplication, runnerConfig);
		appStarter.attachToProcess(p);
	}

	private void notifyAppHookFailed(final int autId, final String msg) {
		for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
			try {
				l.autHookupFailed(autId, msg);
			}
			catch (final Throwable t) {
				Logging.logException(t);
			}
		}
	}

	/**
	 * Only a non-zero exit is reported, as the main application stopping.
	 */
	private void notifyAppStarterExited(int exitValue) {
		if( exitValue != 0 ) {
			for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
				try {
					l.autStopped(true);
				}
				catch (final Throwable t) {
					Logging.logException(t);
				}
			}
		}
	}

	/**
	 * Like the desktop starter, but without a start-app listener, so hookup failures are not
	 * reported for web applications.
	 */
	private void startWebAppStarterRunner(TestSuiteInformation suiteinfo, String url) throws IOException
	{
		appStarter = new StartAppRunner(this, runnableExecutor);
		appStarter.addTestRunnerListener(runnerListener);
		appStarter.addTestRunnerExitListener(new ITestRunnerExitListener () {
			public void runnerExited(int exitValue)
			{
				notifyAppStarterExited(exitValue);
			}
		});
		SystemProcess p;
		p = RunnerProcessFactory.getWebAppStarterRunner(suiteinfo, url, serverLogLevel);
		appStarter.attachToProcess(p);
	}

	/**
	 * Uses the suite's configured AUT and arguments, never as an attachable application.
	 */
	private void startAppStarterRunner(TestSuiteInformation suiteinfo, RunnerConfig runnerConfig) throws IOException
	{
		startAppStarterRunner( suiteinfo,
							   suiteinfo.getTestSuiteSettings().getAUT( true ),
							   suiteinfo.getTestSuiteSettings().getAUTArguments( true ),
								false,
							   runnerConfig);
	}

	/**
	 * Creates a recorder that writes its snippet to a temporary file. The file name is suffixed
	 * with the identity hash of a fresh Object. The server monitor is enabled and restarted first,
	 * and the recorder is given the server's host and port.
	 */
	private TestRecorder startRecordRunner(IRecordParameters recordParams,
										   TestSuiteInformation suiteInfo,
										   boolean startRecordFlag) throws IOException
	{
		final String outFileName = System.getProperty("java.io.tmpdir")
			+ System.getProperty("file.separator")
			+ "squishsnippetfile-" + new Object().hashCode();


		final SquishServer srv = SquishServer.getInstance();
		srv.setStartServerMonitor(true);
		srv.restartServerMonitor();
		final Pair<String, Integer> hostAndPort = srv.getHostAndPort();
		recorder = new TestRecorder(this, hostAndPort.first, hostAndPort.second,
				                    runnableExecutor);
		// The recorder is registered with the server monitor only once its runner id is known, and
		// it is removed again when it quits.
		recorder.addTestRunnerListener(new TestRunnerListenerAdapter(){
			public void receivedRunnerId(String runnerId) {
				if (SquishServer.getInstance().getServerMonitor() != null) {
					SquishServer.getInstance().getServerMonitor().addRunner(runnerId, recorder);
				}
			}
		});
		recorder.addListener(new ITestRecorderEventListener() {

			public void recorderStarted()
			{
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.recordingStarted();
					}
					catch (final Throwable t) {
						Logging.logException(t);
					}
				}
			}

			public void logMsgReceived(String msg)
			{
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.recordingMsgReceived(msg);
					}
					catch (final Throwable t) {
						Logging.logException(t);
					}
				}
			}

			// Stops the server monitor, then acts on the mode. A normal end or running-app
			// recording delivers the snippet and recordingEnded(false), and may stop a
			// self-launched application. Cancellations send recordingEnded(true). A verification
			// point or pause only delivers the snippet.
			public void recorderQuitted()
			{
                final ServerMonitor mon = srv.getServerMonitor();
                if (mon != null) {
                        mon.stop();
                }
                srv.setStartServerMonitor(false);
                if( currentAction == UIAction.EndRecording
                    || currentAction == UIAction.StartAndRecord
                    || currentAction == UIAction.RecordRunningApp
                    || currentAction == null) {
                    for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
                        try {
                            l.recordedSnippetReceived(outFileName);
                        }
                        catch (final Throwable t) {
                            Logging.logException(t);
                        }
                    }
                    for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
                        try {
                            l.recordingEnded(false);
                        }
                        catch (final Throwable t) {
                            Logging.logException(t);
                        }
                    }

                    if( closeApplicationOnEndRecording ) {
                        stopApplication();
                        closeApplicationOnEndRecording = false;
                    }
                    // After recording on a running application the mode stays RecordRunningApp, or
                    // becomes Debugging while a test runs, so that the spy restart below applies.
                    // Any other normal end clears it to null.
                    if (currentAction != UIAction.RecordRunningApp) {
                        setCurrentUIAction(null);
                    } else if( isTestCaseRunning() ){
                    	setCurrentUIAction(UIAction.Debugging);
                    }
                } else if( currentAction == UIAction.CancelRecording
                           || currentAction == UIAction.CancelExecution
                           || currentAction == UIAction.CancelRecordingOnRunningApp) {
                    for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
                        try {
                            l.recordingEnded(true);
                        }
                        catch (final Throwable t) {
                            Logging.logException(t);
                        }
                    }

                    if( closeApplicationOnEndRecording == true
                        && currentAction == UIAction.CancelRecording) {
                        stopApplication();
                        closeApplicationOnEndRecording = false;
                    }
                    if (currentAction == UIAction.CancelRecordingOnRunningApp)
                            setCurrentUIAction(UIAction.StartAndSpy);
                    else
                            setCurrentUIAction(null);
                } else if( currentAction == UIAction.VPOnRecording
                		   || currentAction == UIAction.RecordingPaused) {
                    for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
                        try {
                            l.recordedSnippetReceived(outFileName);
                        }
                        catch (final Throwable t) {
                            Logging.logException(t);
                        }
                    }
                }

                // The snippet file is deleted right after listeners are called, so they must read
                // it during the callback.
                new File(outFileName).delete();

                // Restart the spy runner
                try {
                    // Spies come back only while an application is still running in a spy-related
                    // mode. For example, after cancelling on a running application the mode is
                    // StartAndSpy, so one spy starts per known application.
                    if (applicationIsRunning() &&
                        (currentAction == UIAction.VPOnRecording
                        ||
                        currentAction == UIAction.RecordRunningApp
                        ||
                        currentAction == UIAction.StartAndSpy
                        ||
                        currentAction == UIAction.Debugging))
                    {
                        for (final Integer autId : auts.allAutIds())
                        {
                            startInspectRunner(localSpyParameters, autId);
                        }
                    }
				} catch (RunnerManagerException e) {
					Logging.logException(e);
				} catch (IOException e) {
					Logging.logException(e);
				} finally {
					if (SquishServer.getInstance().getServerMonitor() != null) {
						SquishServer.getInstance().getServerMonitor().removeRunner(recorder);
					}
					// Cleared last, in the finally block, so that hasRecorder stays true until
					// this handling completes.
					recorder = null;
				}
			}
		});

		// Tools without RecorderSupportsRecordStart never get an immediate record start, whatever
		// the caller asked for.
		boolean startRecord = startRecordFlag;
		if (!ToolsFactory.getToolsCapabilities().hasCapability(
				ToolsCapabilities.Capability.RecorderSupportsRecordStart)) {
			startRecord = false;
		}

		SystemProcess p =
			RunnerProcessFactory.getRecordRunner(
					recordParams, suiteInfo, outFileName, auts.allAutIds(), serverLogLevel, startRecord );
		recorder.attachToProcess(p);
		return recorder;
	}

	/**
	 * Picks the id to attach to: the given id if it is registered, else the id in spyParams if
	 * registered, else -1. For example, autId -1 with params naming a registered 5 yields 5. Host
	 * and port are looked up for the chosen id, giving null and -1 when it is -1.
	 */
	private ISpy startInspectRunner(ISpyParameters spyParams, int autId)
		throws RunnerManagerException, IOException
	{
		int autIdToUse = -1;
		if( autId > -1 && auts.hasAutId( autId ) ) {
        	autIdToUse = autId;
        } else if( auts.hasAutId( spyParams.getAutId() ) ) {
        	autIdToUse = spyParams.getAutId();
        }
		final ISpy spy = new Spy(this, localSuiteInfo.getTestSuiteSettings().getNamingScheme(), runnableExecutor, autIdToUse);
		spy.addSpyListener(new ITestSpyListener() {
			public void spyReady(final ISpy inspectRunner)
			{
				// The AUT or the test may have gone away while the spy process was starting. In
				// that case this spy and every connected spy are shut down instead of listing objects.
				if (!isTestCaseRunning() && !applicationIsRunning())
				{
					connectedSpyRunners.add( inspectRunner );
					stopSpyProcesses();
					return;
				}
				// The object list is requested before the spy is counted as connected.
				try {
					inspectRunner.listObjects();
				} catch (IOException e) {
					Logging.logException(e);
				}
                connectedSpyRunners.add( inspectRunner );
                // In ObjectNotFoundDebugging, listeners are told only once every created spy has
                // connected. For two applications, the first ready spy makes the counts 1 and 2
                // and returns, and the second makes them equal and fires the events. Only the
                // object name is reset afterwards.
                if (currentAction == UIAction.ObjectNotFoundDebugging) {
                	if (connectedSpyRunners.size()
                                        == inspectRunners.size())
                	{
						for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
							try {
                                l.objectNotFoundDebuggingStarted(
                                        objectLookupErrorFailedObjectName,
                                        objectLookupErrorFailedMessage);
                                l.inspectingStarted(inspectRunner, false);
							}
							catch (final Throwable t) {
								Logging.logException(t);
							}
						}
                        objectLookupErrorFailedObjectName = null; // reset it now
                	}
                	return;
                }
                if (connectedSpyRunners.size() > 1) {
                	/*
                	 * this means, that we got a connection while
                	 * recording but one already exist,
                	 * so its an additional Spy connecting,
                	 * so just ignore this one.
                	 */
                	return;
                }
				// The mode decides the events: VPOnRecording starts inspection and verification
				// point creation for recording, VPOnDebugging only reports verification point
				// creation, and every other mode reports inspectingStarted(false).
				if( currentAction == UIAction.VPOnRecording ) {
	                for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
	                    try {
	                        l.inspectingStarted( inspectRunner, true );
	                    }
	                    catch (final Throwable t) {
	                        Logging.logException(t);
	                    }
	                }
	                for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
	    				try {
	    					l.vpCreationStarted(true);
	    				}
	    				catch (final Throwable t) {
	    					Logging.logException(t);
	    				}
	    			}
				} else if( currentAction == UIAction.VPOnDebugging ) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
	    				try {
	    					l.vpCreationStarted(false);
	    				}
	    				catch (final Throwable t) {
	    					Logging.logException(t);
	    				}
	    			}
				} else if (currentAction == UIAction.Debugging
						|| currentAction == UIAction.RunApplication) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
	    				try {
	    					l.inspectingStarted(inspectRunner,false);
	    				}
	    				catch (final Throwable t) {
	    					Logging.logException(t);
	    				}
	                }
				}
				else {
		            for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStarted(inspectRunner,false);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}
				}
			}

			// Removes the spy from both collections. Only the last connected spy to quit triggers
			// follow-up, so stopping several spies produces one reaction.
			public void spyQuitted(final ISpy inspectRunner )
			{
				assert connectedSpyRunners.contains(inspectRunner);

				connectedSpyRunners.remove(inspectRunner);
				inspectRunners.remove(inspectRunner);

				if( connectedSpyRunners.size() > 0 ) {
					/* Other spy runners are still connected */
					return;
				} else if( currentAction == UIAction.RecordRunningApp
						   || currentAction == UIAction.StartAndRecord
						   || (currentAction == UIAction.StopStartAndRecord
						       && recorder == null && applicationIsRunning())) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}

					// Starting the recorder here is how recording on a running application begins
					// after its spies have been stopped.
					try {
						startRecordRunner(lastRecordParameters, localSuiteInfo, false);
					} catch (IOException e) {
						Logging.logException(e);
					}
				} else if( currentAction == UIAction.StartAndSpy ) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}
				} else if(currentAction == UIAction.VPOnDebugging) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}
				} else if (currentAction == UIAction.Debugging)  {
					// With no spy left while debugging, the mode drops to RunApplication.
					setCurrentUIAction(UIAction.RunApplication);
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						}
						catch (final Throwable t) {
							Logging.logException(t);
						}
					}
				}
			}
		});
		// Start a runner which connects to the runner on the AUT, passing the
		// AUT's known server host and port.

		SystemProcess p =
				RunnerProcessFactory.createInspectRunner(autIdToUse, localSuiteInfo, serverLogLevel,
						auts.getAutServerHost( autIdToUse ), auts.getAutServerPort( autIdToUse ));
		// Added before the process is attached, so the spy counts as running even if its readiness
		// callback arrives immediately.
		inspectRunners.add( spy );

		spy.attachToProcess(p);
		// Process listeners hear about the spy as soon as its process is attached, before it
		// reports ready.
		for (IRunnerProcessListener<ISpy> l : inspectRunnerProcessListeners.getItems()) {
			try {
				l.started(spy);
			}
			catch (final Throwable t) {
				Logging.logException(t);
			}
		}
		return spy;
	}

	private boolean applicationIsRunning() {
		return auts.applicationIsRunning();
	}

	/**
	 * Iterates over a copy because quitting spies remove themselves from the connected list. Only
	 * the first connected spy with the given id is stopped. When terminate fails, the process is
	 * destroyed directly.
	 */
	private void stopSpyProcess(int autId)
	{
		for (final ISpy runner : new LinkedList<ISpy>(connectedSpyRunners)) {
			if( runner.getAutId() == autId ) {
				try {
					runner.terminate();
				} catch (IOException ioe) {
					((Spy)runner).getProcess().destroy();
				}
		        return;
			}
		}
	}

	/**
	 * Only connected spies are terminated. Spies that have not reported ready yet are handled in
	 * spyReady, which stops them when neither a test nor an application is running.
	 */
	private void stopSpyProcesses()
	{
		for (final ISpy runner : new LinkedList<ISpy>(connectedSpyRunners)) {
			try {
				runner.terminate();
			} catch (IOException ioe) {
				((Spy)runner).getProcess().destroy();
			}
		}
	}

	private void notifyTestCaseStarted(String tcId,TestDebugger dbg)
	{
		for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {

			try {
				l.testcaseStarted(tcId,dbg);
			}
			catch (final Throwable t) {
				Logging.logException(t);
			}
		}
	}

	private void notifyTestCaseAboutToBeStarted(
			List<IReportEventHandler> handlers) {
    	for (IRunnerManagerListener listener : runnerEventDispatcher.getItems()) {
    		try {
    			listener.testcaseAboutToBeStarted(handlers);
    		}
    		catch (final Throwable t) {
    			Logging.logException(t);
    		}
    	}
	}

	/**
	 * With ScriptLanguagesSwitchSupported, runs a tool and parses its standard output as XML with
	 * external entities disabled, adding one language per language element. Without it, returns
	 * every language from the factory. A non-zero exit code or any failure is logged, leaving the
	 * list empty or partial.
	 */
	public List<IScriptLanguage> getSupportedLanguages()
	{
		final List<IScriptLanguage> langs = new LinkedList<IScriptLanguage>();
		if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.ScriptLanguagesSwitchSupported)) {
			try {
				ProcessToolRunner pt = RunnerProcessFactory.getScriptLanguageSupportRunner();
				int exitCode = pt.execute();
				if (exitCode == 0) {
					final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
					parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					final SAXParser saxParser = parserFactory.newSAXParser();
				    byte bytes[] = pt.getStdout().getBytes("UTF-8");
					saxParser.parse(new ByteArrayInputStream(bytes),new DefaultHandler() {
						public void startElement(String uri,
								String localName, String qName, Attributes attributes)
								throws SAXException
						{
							if ("language".equals(qName)) {
								try {
									// An unrecognised or missing language name makes valueOf throw;
									// such an entry is logged and skipped.
									IScriptLanguage lang = ScriptLanguagesFactory.getScriptLanguageForId(IScriptLanguage.Id.valueOf(attributes.getValue("name")));
									if (lang != null) {
										langs.add(lang);
									}
								} catch (UnknownScriptLanguageException e) {
									Logging.logException(e);
								} catch (IllegalArgumentException e) {
									Logging.logException(e);
								} catch (NullPointerException e) {
									Logging.logException(e);
								}
							}
						}
					});
				} else {
					Logging.log().warning("Couldn't query script languages from runner:" + exitCode);
				}
			} catch (IOException ioe) {
				Logging.logException(ioe);
			} catch (InterruptedException e) {
				Logging.logException(e);
			} catch (ParserConfigurationException e) {
				Logging.logException(e);
			} catch (SAXException e) {
				Logging.logException(e);
			} catch (ProcessToolRunner.NonExecutableApplicationException e) {
				Logging.logException(e);
			}
		} else {
			for (IScriptLanguage l : ScriptLanguagesFactory.getScriptingLanguages()) {
				langs.add(l);
			}
		}

		return langs;
	}

	/**
	 * Terminates recorder, connected spies, debugger and app starter in that order, destroying a
	 * process directly when terminate throws. Listeners are not notified, and the references are
	 * not cleared.
	 */
	public void shutdown()
	{
		if( recorder != null ) {
			try {
				recorder.terminate();
			} catch (IOException ioe) {
				recorder.getProcess().destroy();
			}
		}

		stopSpyProcesses();

		if( debugger != null ) {
			try {
				debugger.terminate();
			} catch (IOException ioe) {
				debugger.getProcess().destroy();
			}
		}

		if( appStarter != null ) {
			try {
				appStarter.terminate();
			} catch (IOException ioe) {
				appStarter.getProcess().destroy();
			}
		}
	}

	/**
	 * Allowed while recording, including during a recording verification point, or while a test
	 * case runs.
	 */
	public boolean isVPCreationAllowed() {
		return isRecording() || isTestCaseRunning();
	}

	/**
	 * Does nothing without the SpyReloadOMCommand capability. It asks every created spy, including
	 * ones not yet connected, and then invalidates the shared spy data cache even if some reloads
	 * failed.
	 */
	public void reloadObjectMap() {
		if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.SpyReloadOMCommand)) {
			return;
		}
		for (final ISpy r : inspectRunners) {
			try {
				r.reloadObjectMap();
			} catch (IOException e) {
				Logging.logException(e);
			}
		}
		SpyData.invalidateCache();
	}
}
