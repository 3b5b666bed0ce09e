/*
 * Coordinates the helper runner processes that start applications under test, record scripts,
 * execute test cases and inspect objects. One UIAction value decides how each process callback
 * reacts. Public entry points set that action and launch a runner. The runners' listener callbacks
 * (application registered or exited, recorder quit, spy ready or quit, test runner exited) read
 * the action to start the next runner, restore an earlier action and notify IRunnerManagerListener
 * instances. The nested AutManager tracks registered applications by id, and
 * GrowingFileInputStream lets an XML parser thread read a report file while the test runner is
 * still writing it.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.report.Xml3ReportHandler;
import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.model.scriptlanguages.UnknownScriptLanguageException;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.model.spy.ITestSpyListener;
import com.cyvafen.squish.model.spy.ObjectMapUtils;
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
import com.cyvafen.squish.runner.ITestRunnerResponseHandler;
import com.cyvafen.squish.runner.Messages;
import com.cyvafen.squish.runner.RunnerConfig;
import com.cyvafen.squish.runner.RunnerManagerException;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.TestDebuggerEventAdapter;
import com.cyvafen.squish.runner.TestRunnerListenerAdapter;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.runner.Xml2EventsToXml3;
import com.cyvafen.squish.runner.Xml2ReportParser;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.server.ServerMonitor;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.IEventDispatcher;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.Pair;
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

/**
 * The RunnerManager controls start,stop of application, recording, running of
 * testcases
 */
public class RunnerManager implements IRunnerManager {

	/**
	 * The level is read when each launch call is made, so only runners launched after this call
	 * receive the new value.
	 */
	@Override
	public void setServerLogLevel(Integer logLevel) {
		this.serverLogLevel = logLevel;
	}

	/**
	 * Starts at DEFAULT_SERVER_LOG_LEVEL; the setter accepts null, and that value is then passed
	 * unchanged to later launches.
	 */
	private Integer serverLogLevel = DEFAULT_SERVER_LOG_LEVEL;

	/** application starter runner */
	private StartAppRunner appStarter;

	/** debugger runner */
	private TestDebugger debugger;

	/** recorder runner */
	private TestRecorder recorder;

	/**
	 * collection of spy runners
	 */
	private Collection<IInspectRunner> inspectRunners = new LinkedList<IInspectRunner>();

	/** currently established spy connections */
	private Collection<IInspectRunner> connectedSpyRunners = new LinkedList<IInspectRunner>();

	/**
	 * the actions which can be taken from the UI
	 */
	enum UIAction {
		/**
		 * The listener callbacks compare currentAction against these values to choose the next
		 * step. For example, StartAndRecord makes applicationRegistered start a recorder with the
		 * start-record flag requested, while StopStartAndRecord starts it without that flag.
		 */
		StartAndSpy,
		StartAndRecord,
		RecordRunningApp,
		StopStartAndRecord,
		VPOnRecording,
		VPOnDebugging,
		EndRecording,
		CancelRecording,
		CancelRecordingOnRunningApp,
		RecordingPaused,
		ExecutingTest,
		CancelExecution,
		PausedTestExecutionForDebugging,
		ObjectNotFoundDebugging,
		RecordMissingStep
	}
	
	/**
	 * the taken UIAction
	 */
	private UIAction currentAction;
	/**
	 * Every assignment of currentAction in this class goes through here, so each transition is
	 * logged at finer level. Null is a legal value meaning no flow is in progress; recorderQuitted
	 * sets it after a finished or cancelled recording.
	 */
	private void setCurrentUIAction(UIAction action){
		Logging.log().finer("RunnerManager, setting UIAction to " + action);
		this.currentAction = action;
	}
	
	/**
	 * This is set in case VP creation started on recording (because then
	 * we need to restore after VP created
	 * 
	 */
	private UIAction actionBeforeVp;

	/**
	 * This is set in case we started from a pause on record case
	 */
	private UIAction actionBeforePauseRecord;

	/**
	 * Setting the help action before eventually ending the record.
	 * Most of the cases we are coming from RecordMissingStep
	 */
	private UIAction actionBeforeEndRecord;

	/**
	 * This is true in case we started the app with StartAndRecord, so we then
	 * close the app
	 * after finishing the recording!
	 */
	private boolean closeApplicationOnEndRecording = false;

	/** listeners of the runner manager */
	private final IEventDispatcher<IRunnerManagerListener> runnerEventDispatcher 
			= new EventDispatcher<IRunnerManagerListener>();

	/** listeners of Spy processes */
	private final IEventDispatcher<IRunnerProcessListener<IInspectRunner>> inspectRunnerProcessListeners 
			= new EventDispatcher<IRunnerProcessListener<IInspectRunner>>();
	
	/**
	 * The log of the runner processes
	 */
	private final ILogBuffer runnerLog;
	
	/** application listener (used from runners) */
	private final ITestRunnerListener runnerListener;

	/** Last "record" parameters used, used for to restart recording */
	private IRecordParameters lastRecordParameters = null;

	/** Last suite info used (used for to restart recording */
	private TestSuiteInformation localSuiteInfo = null;
	
	/** used to remember the spyparameters used while startApp() for later recording */
	private ISpyParameters localSpyParameters = null;
	
	/**
	 * The same buffer, created with limit 4096, is handed to every runner launch in this class, so
	 * it collects output from app starters, debuggers, recorders and spies alike.
	 */
	public ILogBuffer getRunnerLog() {
		return runnerLog;
	}

	/**
	 * @param re the executor, only set if none is set yet
	 */
	public void setRunnableExecutor(RunnableExecutor re) {
		// The first non-null executor wins and later calls are ignored. Passing null leaves the
		// field unset, so a later call can still set it. Runners constructed before any executor
		// is set receive null.
		if ( this.runnableExecutor == null )
			this.runnableExecutor = re;
	}
	
	/**
	 * Only builds the log and the shared listener; the auts field is already initialised by its
	 * declaration, which the listener's callbacks rely on.
	 */
	public RunnerManager() {
		runnerLog = new LimitedLog(4096);
		// This one listener is registered on the app starter and on the test debugger, so AUT
		// registrations from either process land in auts. The recorder gets its own listener that
		// only handles exits.
		runnerListener = new TestRunnerListenerAdapter() {
			// setCurrentContextAutId ignores ids that were never registered, so an unknown id
			// leaves the current application unchanged.
			public void currentAutIdChanged(int autId) {
				auts.setCurrentContextAutId(autId);
			}

			public void applicationRegistered(ITestRunnerListener.AutInformation info) {
				try {
					 
					// Replaced on every registration, so it always describes the most recently
					// registered AUT. recorderQuitted reuses it for every AUT when restarting
					// spies; startInspectRunner then prefers the explicit autId when that id is
					// known.
					localSpyParameters = new ISpyParameters() {
						public int getAutId() {
							return info.autId;
						}
						
						public IInspectRunner.SpyMode getSpyMode() {
							return IInspectRunner.SpyMode.Spy;
						}
						
						public String getUrl() {
							return null;
						}
					};					
					// The first AUT added while the manager holds none becomes the main
					// application.
					auts.addAut(info);
					// StartAndSpy and PausedTestExecutionForDebugging open a spy on the new AUT.
					// StartAndRecord and StopStartAndRecord start a recorder with start flag true
					// or false respectively. The recorder null check keeps a second AUT from
					// launching a second recorder. ExecutingTest does nothing, and any other
					// action is only logged.
					if ( currentAction == UIAction.StartAndSpy
							|| currentAction == UIAction.PausedTestExecutionForDebugging) {
						startInspectRunner(localSpyParameters, info.autId);
					} else if ( currentAction == UIAction.StartAndRecord ) {
						if (recorder == null) {
							startRecordRunner(lastRecordParameters, localSuiteInfo, true);
						}
					} else if ( currentAction == UIAction.StopStartAndRecord ) {
						if (recorder == null) {
							startRecordRunner(lastRecordParameters, localSuiteInfo, false);
						}
					} else if ( currentAction == UIAction.ExecutingTest ){
						// nothing to do while a test is executed
					} else {
						Logging.log().warning(
								"RunnerManager: unexpected State: " + currentAction + " when applicationRegistered");
					}					
				} catch (IOException e) {
					// A failed spy or recorder launch is only logged; listeners are still told
					// below that the AUT started.
					Logging.logException(e);
				}
				
				// autStarted is sent after the dispatch above, whatever branch ran, and each
				// listener's failure is logged separately so the rest still get the event.
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.autStarted(info.autId);
					} catch (Throwable t) {
						Logging.logException(t);
					}
				}
			}

			// Shares its handling with the recorder's exit listener, so AUT bookkeeping and spy
			// shutdown are the same whichever runner reports the exit.
			public void applicationExited(int autId) {
				handleApplicationExited( autId );
			}
		};
	}

	/**
	 * Start an application
	 * 
	 * @param suiteInfo
	 * @param application
	 * @param appArgs
	 * @param isAttachable
	 * @param runnerConfig 
	 * @throws RunnerManagerException
	 */
	public void startApplication(TestSuiteInformation suiteInfo, String application, List<String> appArgs, boolean isAttachable, RunnerConfig runnerConfig)
			throws RunnerManagerException {

		try {
			// StartAndSpy must be set before launching, because applicationRegistered reads it
			// when the AUT hooks up and then opens a spy for it.
			setCurrentUIAction(UIAction.StartAndSpy);
			this.localSuiteInfo = suiteInfo;
			// An explicit application that differs from the suite's configured AUT is launched
			// with the given arguments and attachable flag. A null application, or one equal to
			// the configured AUT, uses the suite settings' AUT and arguments and a non-attachable
			// launch. suiteInfo must be non-null because it is dereferenced here.
			if (application != null && !application.equals(this.localSuiteInfo.settings.getAUT(true))) {
				startAppStarterRunner(this.localSuiteInfo, application, appArgs, isAttachable, runnerConfig);			 
			} else {
				startAppStarterRunner(this.localSuiteInfo, runnerConfig);
			}
		} catch (IOException e) {
			throw new RunnerManagerException(Messages.getString("RunnerManager.errorStartingSquishRunner"), e);
		}
	}
	
	public void startWebApplication(TestSuiteInformation suiteInfo, String url)
			throws RunnerManagerException {
		
		// A null URL returns without changing currentAction or the stored suite.
		if ( url == null ) {
			return;
		}
		
		setCurrentUIAction(UIAction.StartAndSpy);
		
		this.localSuiteInfo = suiteInfo;
		try {
			startWebAppStarterRunner(this.localSuiteInfo, url);			 
		} catch (IOException ioe) {
			throw new RunnerManagerException(Messages.getString("RunnerManager.errorStartingSquishRunner"), ioe);
		}
	}

	/*
	 * {@inheritDoc}
	 */
	public int getAutCount() {
		return auts.getAutCount();
	}
	
	/*
	 * {@inheritDoc}
	 */
	public String getAutNameForAutId(int autId) {
		// Unknown ids yield the literal default "<unknown>" rather than null.
		return auts.getAutName(autId, "<unknown>");
	}

	
	/**
	 * Stop an application
	 * 
	 */
	public void stopApplication() {		
		// Clearing auts first makes applicationIsRunning false. A spy that connects afterwards
		// then takes the early-exit path in spyReady and stops the spies.
		auts.clear();
		
		// ignore error, no real way to handle this
		try {
			
			stopSpyProcesses();
			
			if (appStarter != null) {
				// The server monitor may be absent; the starter is only deregistered when one
				// exists.
				if ( SquishServer.getInstance().getServerMonitor() != null ) {
					SquishServer.getInstance().getServerMonitor().removeRunner(appStarter);
				}				
				appStarter.terminate();
				// Detaches the shared listener from the old starter before the reference is
				// dropped in the finally block below.
				appStarter.removeTestRunnerListener(runnerListener);
			}
		} catch (IOException e) {
			// ignore
		} finally {
			// Runs even when terminate throws, so a new start never sees the old starter.
			appStarter = null;
		}
		
		// autStopped(true) is sent even when no starter existed or termination failed.
		for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
			try {
				l.autStopped(true);
			} catch (Throwable t) {
				Logging.logException(t);
			}
		}		
	}

	/**
	 * Opens one spy per registered AUT. The catch sits outside the loop, so the first IOException
	 * ends it and the remaining AUTs get no spy.
	 */
	private void startAllInspectRunners() {
		try {
			for ( final Integer autId : auts.allAutIds() ) {
				// Each anonymous parameter object captures its own loop id, so every spy is bound
				// to a distinct AUT.
				startInspectRunner( new ISpyParameters() {

					public int getAutId() {
						return autId;
					}

					public IInspectRunner.SpyMode getSpyMode() {
						return IInspectRunner.SpyMode.Spy;
					}

					public String getUrl() {
						return null;
					}
					
				}, autId );
			}	
		} catch (IOException e) {
			Logging.logException(e);
			
		}
	}
	
	/**
	 * used to start inspecting (called from the testdebuggerstop listener due
	 * to breakpoints)
	 */
	public void startInspecting() {
		// Breakpoint and suspend callbacks from the debugger land here, which makes spyReady
		// notify inspectingStarted(false) for the first connected spy.
		startInspecting(UIAction.PausedTestExecutionForDebugging);
	}
	
	/**
	 * Read by spyReady once every launched spy has connected in ObjectNotFoundDebugging mode; the
	 * object name is reset to null after that notification.
	 */
	private String objectLookupErrorFailedObjectName = null;
	private String objectLookupErrorFailedMessage = null;
	private void startInspectingForObjectLookupError( String objectName, String errorMsg ) {		
		objectLookupErrorFailedObjectName = objectName;
		objectLookupErrorFailedMessage = errorMsg;
		startInspecting(UIAction.ObjectNotFoundDebugging);		
	}
	
	/**
	 * The action must be set before the spies launch, since spyReady reads it when each spy
	 * connects.
	 */
	private void startInspecting(UIAction action) {
		setCurrentUIAction(action);
		startAllInspectRunners();
	}

	/**
	 * stop object inspecting
	 */
	public void stopInspecting() {
		// currently, terminate means no inspecting anyway
		stopSpyProcesses();
	}

	/**
	 * run a test case
	 * 
	 * @param runParams
	 * @param resultHandlers
	 * @param scriptArgs
	 * @throws RunnerManagerException
	 */
	public TestDebugger runTestCase(ITestRunParameters runParams, List<IReportEventHandler > resultHandlers, List<String> scriptArgs) throws IOException, ParserConfigurationException, SAXException, RunnerManagerException {

		// ExecutingTest is set first so that applicationRegistered only records AUTs started by
		// the test script and opens no spy or recorder for them.
		setCurrentUIAction(UIAction.ExecutingTest);

		// The handlers are copied into a fresh list before being given to the report converters
		// below.
		List<IReportEventHandler> handlers = new LinkedList<IReportEventHandler>();
		handlers.addAll( resultHandlers);

		/* prepare the report file to use */		
		String reportFileName = runParams.getReportFileName();
		
		File reportFile;
		
		// A null or empty name falls back to a temporary file that the JVM deletes on exit.
		if ( reportFileName != null && reportFileName.length() > 0) {
			reportFile = new File(reportFileName);
		} else {
			// use default filename and make sure it gets
			// cleaned up after the testcase execution
			reportFile = File.createTempFile("squish-report", null);
			reportFile.deleteOnExit();
		}

		// From this assignment on, isTestCaseRunning reports true, until the exit listener clears
		// the field.
		debugger = new TestDebugger(runnableExecutor);
		debugger.setReportFile(reportFile.getCanonicalPath());
		
		debugger.addTestRunnerListener(runnerListener);

		// Breakpoints and suspends switch to PausedTestExecutionForDebugging and open spies.
		// Object lookup errors switch to ObjectNotFoundDebugging with the failing name and
		// message. A missing step switches to RecordMissingStep and tells listeners, which may
		// then call endRecording or startStepRecording.
		debugger.addEventListener(new TestDebuggerEventAdapter() {
			public void breakpointHit(String file, int lineNumber) {
				startInspecting();
			};

			public void breakedOnObjectLookupError(String file, int lineNumber, String objectName, String errorMsg) {
				startInspectingForObjectLookupError( objectName, errorMsg );
			}

			public void missingStep(int stepIndex, String stepText) {
				setCurrentUIAction(UIAction.RecordMissingStep);
				
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.missingStep(RunnerManager.this, stepIndex, stepText);
					} catch (Throwable t) {
						Logging.logException(t);
					}
				}
			}

			public void suspended(String file, int lineNumber) {
				startInspecting();
			}
		});		
		debugger.addTestRunnerExitListener(new ITestRunnerExitListener() {

			public void runnerExited(int exitValue) {
				// Kept locally because the field is set to null further down while listeners still
				// need this debugger.
				final TestDebugger dbg = debugger;

				if ( SquishServer.getInstance().getServerMonitor() != null ) {
					SquishServer.getInstance().getServerMonitor().removeRunner(debugger);
				}				
				try {
					// we need a maximum of 60 seconds to wait for the parserthread,
					// something must be definitely wrong in case it doesn't finish after that time
					dbg.getParserThread().join(60000);
					// Non-empty fixup XML from the parser is appended to the report file as UTF-8;
					// a write failure is logged and the result stays as written by the runner.
					String fixupXml = dbg.getParserThread().getFixupXml();
					if ( fixupXml != null && fixupXml.length() > 0 ) {
						try {
							FileOutputStream fos = new FileOutputStream(dbg.getReportFile(), true);
							try {
								fos.write( fixupXml.getBytes("UTF-8"));
							} finally {
								fos.close();
							}
						} catch (IOException e ){
							// ignore if we cannot fixup
							Logging.logException("Could not fixup test result", e);
						}
					}
				} catch (InterruptedException e) {
					Logging.logException(e);
				}
				// The field is cleared and auts emptied before listeners run, so inside the
				// callbacks isTestCaseRunning is already false.
				debugger = null;
				
				auts.clear();
				
				// A non-zero exit value reaches testcaseStoppedAbnormally, and zero reaches
				// testcaseStopped; each listener gets exactly one of the two. Spies are stopped
				// afterwards.
				if (exitValue != 0) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.testcaseStoppedAbnormally(dbg);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				} else {
					// normal stopping, only notify this one
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.testcaseStopped(dbg);
							
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
					
				}
				stopSpyProcesses();
			}
		});

		String testCase = runParams.getTestCaseIdentifier();
		
		// Stored before launch because startInspectRunner reads the naming scheme from
		// localSuiteInfo when a breakpoint opens spies.
		this.localSuiteInfo = runParams.getTestSuiteInformation();
		
		// Launch must precede the parser setup, because GrowingFileInputStream below needs the
		// debugger's process.
		debugger.launch(runParams, reportFile, serverLogLevel, runnerLog, scriptArgs );

		final String reportFormat = runParams.getReportFormat();
		DefaultHandler handler;
		// xml2.1 and xml2.2 reports are parsed by Xml2ReportParser, and Xml2EventsToXml3 converts
		// its events for the handlers. xml3 and xml3.1 go straight to Xml3ReportHandler. This
		// check runs after launch, so with any other format the runner process is already started
		// when the exception propagates.
		if ( reportFormat.equals("xml2.1") || reportFormat.equals("xml2.2")) {
			
			ITestRunnerResponseHandler conversionHandler = new Xml2EventsToXml3(handlers);
			Xml2ReportParser reportParser = new Xml2ReportParser();
			reportParser.addResponseHandler(conversionHandler);
			handler = reportParser;
			
		} else if ( reportFormat.equals("xml3") || reportFormat.equals("xml3.1") ) {
			
			handler = new Xml3ReportHandler(handlers);
		} else {
			throw new ParserConfigurationException( String.format("Unsupported report format: %s", reportFormat));
		}

		// The parser reads the report while the runner is still writing it. The thread is stored
		// on the debugger so the exit listener can join it.
		final XmlParserThread parserThread = new XmlParserThread(new GrowingFileInputStream(debugger.getProcess(), reportFile), handler);
		parserThread.start();
		debugger.setParserThread(parserThread);

		notifyTestCaseStarted(testCase,debugger);
		return debugger;
	}
	
	public boolean isTestCaseRunning() {
		return debugger != null;
	}

	/**
	 * The current action is remembered for restartRecording. RecordingPaused makes recorderQuitted
	 * hand over the snippet without sending recordingEnded.
	 */
	public void pauseRecording() throws RunnerManagerException {
		if ( recorder == null ) {
			throw new RunnerManagerException("Error, cannot pause recording when no recorder is running");
		}
		actionBeforePauseRecord = currentAction;
		setCurrentUIAction(UIAction.RecordingPaused);
		try{
			recorder.sendEndRecord();
		} catch ( IOException e ){
			throw new RunnerManagerException(e);
		}
	}

	/**
	 * Requires that recorderQuitted has already run, since it clears the recorder field. The
	 * action saved by pauseRecording is restored before the recorder is relaunched without the
	 * start-record flag.
	 */
	public void restartRecording() throws RunnerManagerException {
		if ( recorder != null ) {
			throw new RunnerManagerException("Error, cannot restart recording when recorder is still running");
		}
		setCurrentUIAction(actionBeforePauseRecord);
		try {
			this.startRecordRunner(this.lastRecordParameters, this.localSuiteInfo, false);
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}
	
	/**
	 * Repeated calls during VP creation are ignored. With a recorder, the action becomes
	 * VPOnRecording and recording ends; recorderQuitted then restarts spies, and spyReady
	 * announces vpCreationStarted(true). With only a debugger, its spies already exist, so
	 * listeners hear vpCreationStarted(false) at once. With neither, only actionBeforeVp changes.
	 */
	public void startVPCreation() throws RunnerManagerException {
		if(inVPCreation()){
			// already creating
			return;
		}
		try {
			actionBeforeVp = currentAction;
			if ( recorder != null )  {
				setCurrentUIAction(UIAction.VPOnRecording);
				this.recorder.sendEndRecord();
			} else if ( debugger != null ) {
				setCurrentUIAction(UIAction.VPOnDebugging);
				// Checked only when assertions are enabled.
				assert isSpyRunning() : "VP Creation should only be possible while at least 1 spy is running";
				
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.vpCreationStarted(false);
					} catch (Throwable t) {
						Logging.logException(t);
					}
				}
			}
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}
	
	/**
	 * Only the two VP actions are handled; any other action leaves everything unchanged. The
	 * recording case also stops the spies, and spyQuitted then restarts the recorder when the
	 * restored action is a recording one, such as StartAndRecord.
	 */
	public void endVPCreation() {
		if(currentAction == UIAction.VPOnDebugging){
			setCurrentUIAction(actionBeforeVp);
			for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
				try {
					l.vpCreationEnded();
				} catch (Throwable t) {
					Logging.logException(t);
				}
			}			
		} else if(currentAction == UIAction.VPOnRecording){
			setCurrentUIAction(actionBeforeVp);
			stopSpyProcesses();
			
			for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
				try {
					l.vpCreationEnded();
				} catch (Throwable t) {
					Logging.logException(t);
				}
			}
		}
	}

	public boolean inVPCreation() {
		return currentAction == UIAction.VPOnRecording
				|| currentAction == UIAction.VPOnDebugging;
	}
	
	/* (non-Javadoc)
	 * @see com.cyvafen.squish.runner.IRunnerManager#isSpyRunning()
	 */
	public boolean isSpyRunning() {
		// Counts launched spies, including those that have not reported spyReady yet.
		return inspectRunners.size() > 0;
	}

	/**
	 * @param recordParameters
	 * @throws RunnerManagerException
	 */
	public void startStepRecording(IRecordParameters recordParameters) throws RunnerManagerException {

		// currentAction is left unchanged and the application keeps running after recording. The
		// recorder uses the suite stored by the last start or test run.
		assert this.recorder == null : "Cannot start recording with a running recorder";
		this.lastRecordParameters = recordParameters;
		this.closeApplicationOnEndRecording = false;
		try {
			this.startRecordRunner(this.lastRecordParameters, this.localSuiteInfo, false);
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	/**
	 * 
	 * @param recordParameters
	 * @param isWeb
	 * @throws RunnerManagerException 
	 */
	public void startRecorder(IRecordParameters recordParameters, boolean isWeb) throws RunnerManagerException {
		// With an AUT running and a spy open, useRunningApplication switches to RecordRunningApp
		// and stops the spies; spyQuitted starts the recorder once the last spy quits. Otherwise
		// the old AUT is stopped and the requested one relaunched. Without a running AUT but with
		// an application, StartAndRecord launches it. applicationRegistered starts recording in
		// both relaunch paths. Every other combination does nothing.
		try {
			// nothing to do
			if (recorder != null) {
				return;
			}

			this.lastRecordParameters = recordParameters;

			if ( applicationIsRunning() ) {
				
				if ( isSpyRunning() && recordParameters.useRunningApplication() ) {
					//use running application
					this.closeApplicationOnEndRecording = false;
					setCurrentUIAction(UIAction.RecordRunningApp);
	
					// we now just have to close the spy
					stopSpyProcesses();
					
				} else if ( isSpyRunning() ) { // running but a different application should be used for recording,
											// so close the old one first
					setCurrentUIAction(UIAction.StopStartAndRecord);
					this.closeApplicationOnEndRecording = true;	
					
					stopApplication();
				
					TestSuiteInformation suiteInfo = recordParameters.getTestSuiteInformation();
					
					if ( isWeb ) {
						startWebAppStarterRunner(suiteInfo, recordParameters.getApplication());
					} else {
						if (recordParameters.getApplication() != null) {
							startAppStarterRunner(suiteInfo, recordParameters.getApplication(),
									recordParameters.getApplicationArgs(), recordParameters.isAttachableApplication(), recordParameters.getRunnerConfig());
						} else {
							startAppStarterRunner(suiteInfo, recordParameters.getRunnerConfig());
						}
					}
					// now the recording gets started in applicationRegistered
					
				}  				
			} else if ( recordParameters.getApplication() != null ) { // not running, and starting an application
				
				setCurrentUIAction(UIAction.StartAndRecord);
				this.closeApplicationOnEndRecording = true;
			
				TestSuiteInformation suiteInfo = recordParameters.getTestSuiteInformation();
				// A missing suite is rejected after the action and close flag are set, but before
				// anything is launched.
				if ( suiteInfo == null ) {
					throw new RunnerManagerException(Messages.getString("RunnerManager.recordingWithoutAppError"));
				}
			
				this.localSuiteInfo = suiteInfo;
				
				if ( isWeb ) {
					startWebAppStarterRunner(suiteInfo, recordParameters.getApplication());
				} else {
					startAppStarterRunner(suiteInfo, recordParameters.getApplication(),
							recordParameters.getApplicationArgs(), recordParameters.isAttachableApplication(), recordParameters.getRunnerConfig());
				}

				// now the recording gets started in applicationRegistered
			
			}
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	public boolean hasRecorder() {
		return this.recorder != null;
	}
	
	public boolean isRecording() {
		// VPOnRecording counts as recording even though the recorder field is null between its
		// quit and the restart.
		return currentAction == UIAction.VPOnRecording
				|| this.recorder != null;
	}

	public void endRecording() throws RunnerManagerException {
		try {
			// RecordRunningApp is kept so recorderQuitted returns to spying the running AUT. A
			// RecordMissingStep origin is remembered in actionBeforeEndRecord. The action changes
			// even when no recorder is running.
			if(currentAction != UIAction.RecordRunningApp ){
				if ( currentAction == UIAction.RecordMissingStep ) {
					actionBeforeEndRecord = UIAction.RecordMissingStep;
				} 
				setCurrentUIAction(UIAction.EndRecording);
			}
			if (recorder == null) {
				return;
			}
			recorder.sendEndRecord();
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	public void abortTestExecution() throws RunnerManagerException {
		// CancelExecution is set even without a debugger. kill runs in the finally block, after a
		// successful terminate as well.
		setCurrentUIAction(UIAction.CancelExecution);

		if (debugger == null) {
			return;
		}
		try {
			debugger.terminate();
		} catch (IOException ioe) {
			throw new RunnerManagerException(
					"Couldn't terminate properly, killing process", ioe);
		} finally {
			debugger.kill();
		}
	}

	public void resumeTestExecution( ITestDebugger.ResumeTestExecutionMode mode ) throws RunnerManagerException {

		// ExecutingTest is set even without a debugger. Spies are stopped in the finally block
		// whether resume succeeds or fails, and a failed resume kills the runner.
		setCurrentUIAction(UIAction.ExecutingTest);

		if (debugger == null) {
			return;
		}

		try {
			debugger.resume(mode);
		} catch (IOException e) {
			debugger.kill();
			throw new RunnerManagerException(
					"Couldn't resume properly, killing process", e);
		} finally {
			stopSpyProcesses();
		}
	}

	public void cancelRecording() throws RunnerManagerException {
		try {

			// Cancelling on a running application gets its own action, so recorderQuitted goes
			// back to StartAndSpy and reopens spies instead of closing the AUT.
			if ( currentAction == UIAction.RecordRunningApp ) {
				setCurrentUIAction(UIAction.CancelRecordingOnRunningApp);
			} else {
				setCurrentUIAction(UIAction.CancelRecording);
			}
			if (recorder == null) {
				return;
			}
			recorder.terminate();
		} catch (IOException e) {
			throw new RunnerManagerException(e);
		}
	}

	public void addRunnerEventListener(IRunnerManagerListener l) {
		runnerEventDispatcher.addListener(l);
	}

	public void removeRunnerEventListener(IRunnerManagerListener l) {
		runnerEventDispatcher.removeListener(l);
	}

	/**
	 * These listeners get started(spy) after each spy launch that succeeds.
	 */
	public void addInspectRunnerProcessListener( IRunnerProcessListener<IInspectRunner> l ) {
		inspectRunnerProcessListeners.addListener(l);
	}

	public void removeInspectRunnerProcessListener( IRunnerProcessListener<IInspectRunner> l ) {
		inspectRunnerProcessListeners.removeListener(l);
	}
	
	// Helper methods

	private class AutManager {
		
		/**
		 * -1 means no application for both ids. For example, add 3 then 5: the main id is 3 and
		 * the current id 5. Removing 3 sets main to -1, but the current id 5 keeps
		 * applicationIsRunning true.
		 */
		private int mainApplicationId;
		private int currentApplicationId;
		
		private final Map<Integer,ITestRunnerListener.AutInformation> knownAutIds = new HashMap<Integer,ITestRunnerListener.AutInformation>();
		
		public AutManager() {
			clear();
		}
		
		void addAut( ITestRunnerListener.AutInformation info ) {
			// hasAuts is checked before the put, so the first id after an empty or cleared map
			// becomes the main application.
			if ( ! hasAuts() ) { // this defines the MainApplication
				mainApplicationId = info.autId;
			}
			currentApplicationId = info.autId;
			knownAutIds.put( info.autId,info );
		}
		
		/**
		 * The return value tells handleApplicationExited whether the main application left, which
		 * is passed to autStopped.
		 */
		boolean removeAut( int autId ) {
			boolean wasMainApplication = false;
			if ( autId == mainApplicationId ) {
				mainApplicationId = -1;
				wasMainApplication = true;
			}
			if ( autId == currentApplicationId ) {
				currentApplicationId = -1;				
			}
			knownAutIds.remove(autId);
			return wasMainApplication;
		}
		
		int getAutCount() {
			return knownAutIds.size();
		}

		void setCurrentContextAutId( int autId ) {
			if ( hasAutId( autId ) ) {
				currentApplicationId = autId;
			}
		}
		
		boolean hasAutId( int autId ) {
			return knownAutIds.containsKey(autId);
		}
		
		boolean hasAuts() {
			return knownAutIds.size() > 0;
		}
		
		/**
		 * A live key view of the map, not a copy.
		 */
		Iterable<Integer> allAutIds() {
			return knownAutIds.keySet();
		}
		
		String getAutName( int autId, String defaultName ) {
			if ( hasAutId(autId) ) {
				return knownAutIds.get(autId).autName;
			}
			return defaultName;
		}
		
		/**
		 * True while either the main or the current id is set. Ids still in the map after both
		 * were removed do not count.
		 */
		boolean applicationIsRunning() {
			return mainApplicationId > -1 || currentApplicationId > -1;
		}

		private void clear() {
			mainApplicationId = currentApplicationId = -1;
			knownAutIds.clear();
		}

		/**
		 * -1 for unknown ids; startInspectRunner passes it on when it has no usable AUT id.
		 */
		public int getAutServerPort(int autId) {
			if ( hasAutId(autId) ) {
				return knownAutIds.get(autId).serverPort;
			}
			return -1;
		}

		/**
		 * Null for unknown ids, matching the -1 port above.
		 */
		public String getAutServerHost(int autId) {
			if ( hasAutId(autId) ) {
				return knownAutIds.get(autId).serverHost;
			}
			return null;
		}
						
	}
	
	private AutManager auts = new AutManager();
	
	/**
	 * Replaces appStarter without terminating a previous one. Listeners are attached before launch
	 * so callbacks during startup reach them.
	 */
	private void startAppStarterRunner(TestSuiteInformation suiteinfo, String application, List<String> applicationArgs,
			boolean isAttachable, RunnerConfig runnerConfig) throws IOException {
		appStarter = new StartAppRunner(runnableExecutor);
		appStarter.addTestRunnerListener(runnerListener);
		appStarter.addStartAppListener(new IStartAppListener() {
			
			public void sanityCheckFailed(int autId, String msg) {
				notifyAppHookFailed( autId, msg );
			}			
		});

		appStarter.addTestRunnerExitListener( new ITestRunnerExitListener() {

			public void runnerExited(int exitValue) {
				notifyAppStarterExited( exitValue );
			}			
		});
		appStarter.launch(suiteinfo, application, applicationArgs, serverLogLevel, isAttachable, runnerConfig,runnerLog);		
	}
		
	private void notifyAppHookFailed(int autId, String msg) {
		for ( IRunnerManagerListener l : runnerEventDispatcher.getItems() ) {
			try {
				l.autHookupFailed(autId, msg);
			} catch ( Throwable t ) {
				Logging.logException(t);
			}
		}
	}
	
	/** 
	 * This is called when the starter has exited. Notifies that the app has stopped on a
	 * non-zero exit value and, if the tools support it, that no further app will be started.
	 * @param exitValue
	 */
	private void notifyAppStarterExited( int exitValue ) {
		// A zero exit sends no autStopped. With the AppStarterExitsAfterPMTimeout capability,
		// lastAutExitedAndNoFurtherStarted is sent for every exit value.
		if ( exitValue != 0 ) {			
			for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
				try {
					l.autStopped(true);
				} catch (Throwable t) {
					Logging.logException(t);
				}
			}								
		}
		if( ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.AppStarterExitsAfterPMTimeout)){			
			for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
				try {
					l.lastAutExitedAndNoFurtherStarted();
				} catch (Throwable t) {
					Logging.logException(t);
				}
			}			
		}
	}
		
	/**
	 * Unlike the desktop starter, no sanity-check listener is attached, so hook failures are not
	 * forwarded for web starts.
	 */
	private void startWebAppStarterRunner(TestSuiteInformation suiteinfo, String url) throws IOException {
		appStarter = new StartAppRunner(runnableExecutor);
		appStarter.addTestRunnerListener(runnerListener);
		appStarter.addTestRunnerExitListener(new ITestRunnerExitListener() {

			public void runnerExited(int exitValue) {
				notifyAppStarterExited( exitValue );
			}			
		});
		appStarter.launch(suiteinfo, url, serverLogLevel,runnerLog);		
	}

	private void startAppStarterRunner(TestSuiteInformation suiteinfo, RunnerConfig runnerConfig) throws IOException {
		// Application and arguments come from the suite settings, and the launch is never
		// attachable.
		startAppStarterRunner(suiteinfo, suiteinfo.settings.getAUT(true), suiteinfo.settings.getAUTArguments(true), false, runnerConfig);
	}

	private TestRecorder startRecordRunner(IRecordParameters recordParams, TestSuiteInformation suiteInfo, boolean startRecordFlag) throws IOException {

		// The recorder writes the snippet to this path. recorderQuitted hands the path to
		// listeners and then deletes the file, so listeners must read it during the callback.
		final String outFileName = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator")
				+ "squishsnippetfile-" + new Object().hashCode();

		final SquishServer srv = SquishServer.getInstance();
		// The server monitor is enabled and restarted before the recorder exists; recorderQuitted
		// stops it and turns it off again.
		srv.setStartServerMonitor(true);
		srv.restartServerMonitor();

		Pair<String, Integer> hostAndPort = srv.getHostAndPort();
		
		// Assigned to the field before any listener is added, because the callbacks below read the
		// field, for example to register with the monitor.
		recorder = new TestRecorder(hostAndPort.first, hostAndPort.second, runnableExecutor);
		
		recorder.addTestRunnerListener(new TestRunnerListenerAdapter() {
			public void applicationExited(int autId) {
				handleApplicationExited( autId );
			}
		});
		
		recorder.addListener(new ITestRecorderEventListener() {
			// The recorder can only be registered once it reports its id, and only when a monitor
			// is running.
			public void receivedRecorderId(String runnerId) {
				if ( SquishServer.getInstance().getServerMonitor() != null ) {
					SquishServer.getInstance().getServerMonitor().addRunner(runnerId, recorder);
				}
			}

			public void recorderStarted() {
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.recordingStarted();
					} catch (Throwable t) {
						Logging.logException(t);
					}
				}
			}

			public void logMsgReceived(String msg) {
				for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
					try {
						l.recordingMsgReceived(msg);
					} catch (Throwable t) {
						Logging.logException(t);
					}
				}
			}

			public void recorderQuitted() {
				final ServerMonitor mon = srv.getServerMonitor();
				if ( mon != null ) {
					mon.stop();
				}
				srv.setStartServerMonitor(false);
				
				// Captured once because the branches below change currentAction while still
				// deciding on the value at quit time.
				final UIAction action = currentAction;
				
				// A finished recording: listeners get the snippet path, then
				// recordingEnded(false). The AUT is closed if it was started for this recording. A
				// null action is treated as finished as well.
				if (  action == UIAction.EndRecording
						|| action == UIAction.StartAndRecord 
						|| action == UIAction.RecordRunningApp 
						|| action == UIAction.RecordMissingStep 
						|| action == null ) { 
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.recordedSnippetReceived(outFileName);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.recordingEnded(false);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
					if( closeApplicationOnEndRecording ){
						stopApplication();
						closeApplicationOnEndRecording = false;
					}
					// RecordRunningApp and RecordMissingStep keep the current action unless a test
					// is running, which switches to PausedTestExecutionForDebugging. Every other
					// finished action resets to null.
					if( action == UIAction.RecordRunningApp || action == UIAction.RecordMissingStep ){
						// if this came from RecordRunningApp or RecordMissingStep,
						// then we just return to normal operation
						if(actionBeforeEndRecord != null && action == UIAction.EndRecording){
							setCurrentUIAction(actionBeforeEndRecord);
						} else if( isTestCaseRunning() ){					
							setCurrentUIAction(UIAction.PausedTestExecutionForDebugging);							
						}
					} else {
						setCurrentUIAction(null);
					}
				} else if (action == UIAction.CancelRecording 
						|| action == UIAction.CancelExecution 
						|| action == UIAction.CancelRecordingOnRunningApp ) {
					// Cancellations send recordingEnded(true) and deliver no snippet. Only a plain
					// CancelRecording closes an AUT started for recording. A cancel on a running
					// application returns to StartAndSpy.
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.recordingEnded(true);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
					if( closeApplicationOnEndRecording && action == UIAction.CancelRecording ){
						stopApplication();
						closeApplicationOnEndRecording = false;
					}
					if(action == UIAction.CancelRecordingOnRunningApp ){ // canceled on running app
						setCurrentUIAction(UIAction.StartAndSpy);
					} else {
						setCurrentUIAction(null);
					}
				} else if (action == UIAction.VPOnRecording || action == UIAction.RecordingPaused ) { // in VP creation or paused
					// During VP creation or a pause, only the snippet is delivered and the action
					// stays, so endVPCreation or restartRecording can continue from here.
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.recordedSnippetReceived(outFileName);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
				
				// Deleted after the listeners have run; listeners cannot rely on the file
				// afterwards.
				new File(outFileName).delete();

				try {
					// if this application is still running, then
					// restart spy because record has finished
					if ( applicationIsRunning() &&
							(action == UIAction.VPOnRecording
							|| action == UIAction.RecordRunningApp
							|| action == UIAction.StartAndSpy
							|| action == UIAction.PausedTestExecutionForDebugging
							|| action == UIAction.CancelRecordingOnRunningApp )) {

						// Each registered AUT gets a spy; spyReady later sees, for example,
						// VPOnRecording still set and announces vpCreationStarted(true).
						for ( final Integer autId : auts.allAutIds() ) {							
							startInspectRunner(localSpyParameters, autId);
						}
					} else if( action == UIAction.RecordMissingStep ){
						setCurrentUIAction(UIAction.PausedTestExecutionForDebugging);
					}
				} catch (IOException e) {
					Logging.logException(e);
				} finally {
					// Runs even when a spy launch fails, so the recorder is always deregistered
					// and the field cleared, allowing restartRecording.
					if ( SquishServer.getInstance().getServerMonitor() != null ) {
						SquishServer.getInstance().getServerMonitor().removeRunner(recorder);
					}
					recorder = null;
				}
			}
		});
		
		// The start-record flag is only honoured when the tools report
		// RecorderSupportsRecordStart.
		boolean startRecord = startRecordFlag && ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.RecorderSupportsRecordStart);
		// The recorder is given every AUT currently registered.
		recorder.launch(suiteInfo, recordParams, outFileName, auts.allAutIds(),serverLogLevel, startRecord,runnerLog);
		
		return recorder;
	}

	private IInspectRunner startInspectRunner(ISpyParameters spyParams, int autId) throws IOException {
		
		// An explicit id wins when registered; otherwise the parameters' id is used when
		// registered; otherwise -1. For example, autId 7 known gives 7, while autId -1 with
		// parameter id 4 known gives 4. With neither, -1 is used with host null and port -1.
		int autIdToUse = -1;
		
		if ( autId > -1 && auts.hasAutId(autId)) {
			autIdToUse = autId;
		} else if ( auts.hasAutId(spyParams.getAutId()) ){
			autIdToUse = spyParams.getAutId();
		}
		
		// localSuiteInfo must already be set by a start, test run or recording, or this
		// dereference fails.
		final InspectRunner spy = new InspectRunner(localSuiteInfo.settings.getNamingScheme(), runnableExecutor, autIdToUse);
		
		spy.addSpyListener(new ITestSpyListener() {

			public void spyReady(IInspectRunner inspectRunner) {
				// A spy that connects after the app and test are gone stops itself and all spies at once.
				if ( !isTestCaseRunning() && !applicationIsRunning() ) {
					// Exit early without a warning
					connectedSpyRunners.add(inspectRunner);
					stopSpyProcesses();
					return;
				}
				// Inspecting mode is only switched on when the tools support it, and a failure
				// there is ignored.
				if ( ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.AppInspectorSupportsInspecting) ) {
					try {
						inspectRunner.setInspecting(true);
					} catch (IOException e) {
						// ignore
					}
				}
				try {
					inspectRunner.listObjects();
				} catch (IOException e) {
					Logging.logException(e);
				}
				
				// Added after listing objects, so the size checks below count this spy.
				connectedSpyRunners.add(inspectRunner);				

				// Object-not-found mode waits until every launched spy has connected. With two
				// AUTs, the first connection (1 of 2) returns silently. The second (2 of 2) sends
				// objectNotFoundDebuggingStarted and inspectingStarted with that last spy.
				if ( currentAction == UIAction.ObjectNotFoundDebugging) {
						if ( connectedSpyRunners.size() == inspectRunners.size() ) {
						for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
							try {
								l.objectNotFoundDebuggingStarted(objectLookupErrorFailedObjectName, objectLookupErrorFailedMessage);
								l.inspectingStarted(inspectRunner,false);
							} catch (Throwable t) {
								Logging.logException(t);
							}
						}
						objectLookupErrorFailedObjectName = null;
					}
					return;
				}
				// Only the first connected spy triggers the mode-specific notifications; later
				// spies for other AUTs connect silently.
				if ( connectedSpyRunners.size() > 1 ) { // only treat the first one as the
																// main application
					return;
				}
				// Two separate passes, so every listener has received inspectingStarted(true)
				// before any receives vpCreationStarted(true).
				if ( currentAction == UIAction.VPOnRecording ) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStarted(inspectRunner,true);
						} catch ( Throwable t ) {
							Logging.logException(t);
						}
					}
					
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.vpCreationStarted(true);
						} catch ( Throwable t ) {
							Logging.logException(t);
						}
					}
				} else if ( currentAction == UIAction.VPOnDebugging ) {
					// Debugging VP creation only announces VP start; no inspectingStarted is sent
					// here.
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.vpCreationStarted(false);
						} catch ( Throwable t ) {
							Logging.logException(t);
						}
					}				
				} else if ( currentAction == UIAction.PausedTestExecutionForDebugging
						|| currentAction == UIAction.ExecutingTest) {
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStarted(inspectRunner, false);
						} catch ( Throwable t ) {
							Logging.logException(t);
						}
					}				
				} 
				else {
					// Every action not handled above, such as StartAndSpy, gets
					// inspectingStarted(false), the same as the test execution branch.
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStarted(inspectRunner, false);
						} catch ( Throwable t ) {
							Logging.logException(t);
						}
					}				
				}			
			}

			public void spyQuitted(IInspectRunner inspectRunner) {
				assert connectedSpyRunners.contains(inspectRunner);
				
				if ( ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.AppInspectorSupportsInspecting) ) {
					try {
						inspectRunner.setInspecting(false);
					} catch (IOException e) {
						// ignore
					}
				}

				// Removed from both lists, so isSpyRunning and the connected count drop together.
				connectedSpyRunners.remove(inspectRunner);
				inspectRunners.remove(inspectRunner);				
				if ( connectedSpyRunners.size() > 0 ) { // wait until the last spy has quit
					return;
				}

				// when all spies have quit, change to the appropriate mode
				if( currentAction == UIAction.RecordRunningApp 
						|| currentAction == UIAction.StartAndRecord
						|| (currentAction == UIAction.StopStartAndRecord
							&& recorder == null && applicationIsRunning()) ){
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
					
					// now start recording, since the last spy quit
					try {
						RunnerManager.this.startRecordRunner(lastRecordParameters, localSuiteInfo, false);
					} catch (IOException e) {
						Logging.logException(e);
					}
				} else if( currentAction == UIAction.StartAndSpy ){ 
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}					
				} else if( currentAction == UIAction.VPOnDebugging ){ 
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				} else if( currentAction == UIAction.PausedTestExecutionForDebugging
						|| currentAction == UIAction.ExecutingTest ){ 
					
					// Leaving debugging inspection returns the action to ExecutingTest.
					setCurrentUIAction(UIAction.ExecutingTest);
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
					
				} else if ( currentAction == UIAction.RecordMissingStep ) {
					// After the spies quit in missing-step mode, a recorder is started to record
					// the missing step. Any action not listed, such as VPOnRecording or null,
					// sends no inspectingStopped.
					for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
						try {
							l.inspectingStopped(inspectRunner);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
					
					try {
						RunnerManager.this.startRecordRunner(lastRecordParameters, localSuiteInfo, false);
					} catch (IOException e) {
						Logging.logException(e);
					}
				}
			}
		});
		
		// With autIdToUse -1, the host and port come back as null and -1.
		spy.launch(autIdToUse, localSuiteInfo, serverLogLevel, auts.getAutServerHost(autIdToUse), auts.getAutServerPort(autIdToUse), runnerLog);

		// Tracked only after launch succeeds; a throwing launch leaves no entry and notifies no
		// process listener.
		inspectRunners.add(spy);
		for ( IRunnerProcessListener<IInspectRunner> l : inspectRunnerProcessListeners.getItems() ) {
			try {
				l.started(spy);
			} catch ( Throwable t ) {
				Logging.logException(t);
			}
		}
		return spy;
	}

	private boolean applicationIsRunning() {
		return auts.applicationIsRunning();
	}

	private void stopSpyProcess(int autId) {
		// Iterates a copy because spyQuitted removes entries from this list. Only connected spies
		// are seen, and only the first one for the id is stopped; a failed terminate falls back to
		// destroying the process.
		for ( IInspectRunner runner : new LinkedList<IInspectRunner>(connectedSpyRunners) ) {
			if ( runner.getAutId() == autId) {
				try {
					runner.terminate();		
				} catch (IOException ioe) {
					((InspectRunner)runner).getProcess().destroy();
				}
				// only terminate the runner for this autid
				return;
			}
		}
	}

	private void stopSpyProcesses() {
		// Spies launched but not yet connected are not in this list; spyReady stops everything
		// when such a spy connects after the AUT and test are gone.
		for ( IInspectRunner runner : new LinkedList<IInspectRunner>(connectedSpyRunners) ) {
			try {
				runner.terminate();		
			} catch (IOException ioe) {
				// ignore
				((InspectRunner)runner).getProcess().destroy();
			}
		}
	}
	
	private void notifyTestCaseStarted(String tcId, TestDebugger dbg) {
		for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
			try {
				l.testcaseStarted(tcId, dbg);
			} catch (Throwable t) {
				Logging.logException(t);
			}
		}
	}
	
	/**
	 * @return the list of supported languages
	 */
	public List<IScriptLanguage> getSupportedLanguages() {
		final List<IScriptLanguage> langs = new LinkedList<IScriptLanguage>();
		
		// With the switch capability, the language list comes from a helper tool's stdout. Without
		// it, the built-in languages are returned.
		if ( ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.ScriptLanguagesSwitchSupported)) {
			try {
				final ProcessToolRunner pt = RunnerProcessFactory.getScriptLanguageSupportRunner();
				final int exitCode = pt.execute();
				if ( exitCode == 0 ) {
					final SAXParserFactory saxFactory = SAXParserFactory.newInstance();
					// External entities are disabled, so parsing the tool output cannot pull in
					// outside files.
					saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					final SAXParser saxParser = saxFactory.newSAXParser();
					final byte[] bytes = pt.getStdout().getBytes("UTF-8");
					saxParser.parse(
							new ByteArrayInputStream(bytes), 
							new DefaultHandler() {
								public void startElement(
										String uri, 
										String localName,
										String qName, 
										Attributes attributes) throws SAXException {
									if ( "language".equals(qName ) ) {
										try {
											// Enum.valueOf throws IllegalArgumentException for an
											// unknown name and NullPointerException for a missing
											// name attribute; both are logged and that element
											// skipped.
											IScriptLanguage lang = ScriptLanguagesFactory.getScriptLanguageForId(
													IScriptLanguage.Id.valueOf(attributes.getValue("name")));
											if ( lang != null ) {											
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
					// A non-zero exit yields an empty list. Errors during parsing keep the
					// languages added before the failure.
					Logging.log().warning("Couldn't query script languages from runner:" + exitCode);
				}
			} catch (IOException ioe) {
				Logging.logException(ioe);
			} catch (ParserConfigurationException e) {
				Logging.logException(e);
			} catch (SAXException e) {
				Logging.logException(e);
			} catch (ProcessToolRunner.NonExecutableApplicationException e) {
				Logging.logException(e);
			}
		} else {
			// just take the built in ones
			for ( IScriptLanguage l : ScriptLanguagesFactory.getScriptingLanguages() ) {
				langs.add(l);
			}
		}
		return langs;
	}
	
	/**
	 * A "tail"-like InputStream for freshly started processes writing into a file.
	 * We take the process aspect into account, so that this streams knows when the
	 * process has really exited.
	 */
	static class GrowingFileInputStream extends InputStream {
		private final SystemProcess process;
		private final File file;
		private InputStream stream;
		
		public GrowingFileInputStream(SystemProcess p, File filename) {
			file = filename;
			process = p;
		}
		
		/**
		 * Opened lazily. The method waits in 10 ms steps until the file exists or the process
		 * ends. If the process ended without creating the file, FileInputStream throws.
		 */
		private InputStream getStream() throws IOException {
			if ( stream == null ) {
				
				while ( !file.exists() && processRunning() ) {
					try {
						Thread.sleep(10);
					} catch ( InterruptedException ie ) {
						// ignore
					}
				}
				Logging.log().info("Creating inputstream, file exists? "+
						file.exists() + 
						" process running? " 
						+ 
						processRunning());
				stream = new FileInputStream(file);
			}
			return stream;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read() throws IOException {
			// Returns a byte as soon as one is read. At end of file with the process alive, it
			// sleeps 500 ms and retries. End of stream is reported only once the process has
			// exited.
			int b;
			do {
				b = getStream().read();
				if (b != -1 || !processRunning()) {
					return b;
				}
				// avoid tight loop by sleeping a little while	
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					// ignore
				}
			} while (processRunning() || b == -1);
			return -1;
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		public int read(byte[] b, int off, int len) throws IOException {
		
			// Argument checks follow the InputStream contract, and a zero length returns 0 without
			// touching the file.
			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || len < 0 || b.length < off + len) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}

			while (true) {		
				// Reads at most what available() reports. For example, len 8192 with 300 bytes
				// available reads up to 300. Zero available while the process runs polls every 500
				// ms; zero after exit means end of stream.
				int bytesToRead = Math.min(len, getStream().available());
				
				while ( bytesToRead == 0 && processRunning() ) {							
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						// ignore
					}
					bytesToRead = Math.min(len, getStream().available()); // try to read again
				}
				
				if ( bytesToRead == 0 ) {
					return -1;
				} else {
					return getStream().read( b, off, bytesToRead);
				}
			}
		}

		/**
		 * Relies on exitValue throwing IllegalThreadStateException while the process is still
		 * alive, as java.lang.Process does.
		 */
		public boolean processRunning() {
			try {
				process.exitValue();
				return false;
			} catch (IllegalThreadStateException itae) { // exitValue throws this if not ready
				return true;
			}
		}
		
		public void close() throws IOException {
			if ( stream != null )
				stream.close();
			super.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.cyvafen.squish.runner.IRunnerManager#shutdown()
	 */
	public void shutdown() {
		// Stops the recorder, then the spies, the debugger and the app starter. Each falls back to
		// destroying its process when terminate fails. Fields are not cleared and listeners are
		// not notified.
		if ( recorder != null ) {
			try {
				recorder.terminate();		
			} catch (IOException ioe) {
					recorder.getProcess().destroy();
			}
		}			

		stopSpyProcesses();
		
		if (debugger != null) {
			try {
				debugger.terminate();		
			} catch (IOException ioe) {
					debugger.getProcess().destroy();
			}
		}

		if ( appStarter != null ) {
			try {
				appStarter.terminate();		
			} catch (IOException ioe) {
					appStarter.getProcess().destroy();
			}
		}	
	}
	
	public boolean isVPCreationAllowed() {
		// VP creation is allowed while recording, including during VPOnRecording, or while a test
		// case runs.
		return isRecording() || isTestCaseRunning();
	}

	public void reloadObjectMap() {
		// Without SpyReloadOMCommand support nothing is reloaded and the symbolic name cache is left as
		// is.
		if(!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.SpyReloadOMCommand)){
			return;
		}
		// Reaches every launched spy, connected or not. The cache is invalidated after the loop
		// even if some reloads failed.
		for (IInspectRunner r : inspectRunners) {
			try {
				r.reloadObjectMap();
			} catch (IOException e) {
				Logging.logException(e);
			}
		}
		ObjectMapUtils.invalidateCache();
	}	
	
	public ITestDebugger getActiveDebugger() {
		return debugger;
	}
	
	private void handleApplicationExited( int autId ) { 
		// The AUT is removed before listeners are told whether it was the main application; only
		// then is that AUT's spy stopped.
		boolean wasMainApplication = auts.removeAut(autId);
		for (IRunnerManagerListener l : runnerEventDispatcher.getItems()) {
			try {
				l.autStopped(wasMainApplication);
			} catch (Throwable t) {
				Logging.logException(t);
			}
		}
		stopSpyProcess(autId);
	}
		
	/**
	 * Null until setRunnableExecutor supplies one; every runner constructor reads it at creation
	 * time.
	 */
	private RunnableExecutor runnableExecutor = null;
	
}
