package com.cyvafen.squish.cc.builders;

import com.cyvafen.squish.execute.ITestExecutor;
import com.cyvafen.squish.execute.ReportGenAlreadyUsedException;
import com.cyvafen.squish.execute.TestCaseNotFoundException;
import com.cyvafen.squish.execute.TestCaseStartException;
import com.cyvafen.squish.execute.TestExecutorFactory;
import com.cyvafen.squish.execute.TestSuiteLoadException;
import com.cyvafen.squish.execute.UnsupportedVersionException;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.report.TestSummaryHandler;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.sourceforge.cruisecontrol.CruiseControlException;
import net.sourceforge.cruisecontrol.util.DateUtil;

import org.jdom.Element;

/**
 * This Class executes the tests configured in the Object 
 * {@link com.cyvafen.squish.cc.builders.ITestConfiguration}.
 * It implements {@link com.cyvafen.squish.report.IReportEventHandler} to retrieve the necessary information 
 * and create the output in XML format.
 */
class CruiseControlTestExecutor implements IReportEventHandler {

	/**
	 * Configuration of the test run from the configuration file.
	 */
	private final ITestConfiguration testConfig;
	/**
	 * Interface to log messages to the CruiseControl build log.
	 */
	private final ICruiseControlLogger logger;
	/**
	 * Executes the tests configured in {@link #testConfig}.
	 */
	private ITestExecutor executor = null;
	/**
	 * Collects and counts the test results from the report stream of th {@link #executor}.
	 */
	private TestSummaryHandler testSummary = null;
	/**
	 * XML element contains the testing results and all necessary information 
	 * which are required by the CruiseControl output log.
	 */
	private final Element buildLogElement = new Element("build");
	/**
	 * XML element contains all testcases and their results.
	 */
	private final Element testSuiteElement = new Element("testsuite");
	/**
	 *  Helper for the "testSuiteElement" XML element to temporally collect failing messages.
	 */
	private final StringBuilder failMessages = new StringBuilder();
	/**
	 * Time when the current executed testcase started.
	 */
	private Date testCaseStartTime = null;

	/**
	 * @param testConfig {@link #testConfig}
	 * @param logger {@link #logger}
	 */
	CruiseControlTestExecutor(ITestConfiguration testConfig, ICruiseControlLogger logger) {
		this.testConfig = testConfig;
		this.logger = logger;
	}

	/**
	 * Report start and end carry nothing needed for the build log.
	 */
	public void reportStarted(int protocolVersion) {
	}

	public void reportEnded() {
	}

	public void testStarted(ITestType type, ILocation location,
			String name, String id, String message, Date timestamp, Integer retryNumber, Integer maxRetries) {
		// Only test case starts are tracked; the time is paired with the matching testEnded to
		// compute the duration.
		if (type.getType() == ITestType.StandardType.TestCase) {
			testCaseStartTime = timestamp;
		}
	}

	public void testEnded(ITestType type, ILocation location,
			String name, Date timestamp) {
		if (type.getType() == ITestType.StandardType.TestCase) {
			// construct test case XML element
			Element testCaseElement = new Element("testcase");
			testCaseElement.setAttribute("name", name);
			// Whole seconds, truncated; 0 when the case had no recorded start time.
			testCaseElement.setAttribute("time", Long.toString(getDurationSeconds(testCaseStartTime, timestamp)));
			// add failure messages if there are some 
			if (failMessages.length() != 0) {
				Element failureElement = new Element("failure");
				failureElement.setText(failMessages.toString());
				failureElement.setAttribute("type", "squish");
				failureElement.setAttribute("message", "failure");
				testCaseElement.addContent(failureElement);
				failMessages.setLength(0);
			}
			testSuiteElement.addContent(testCaseElement);
		} else if (type.getType() == ITestType.StandardType.TestSuite) {
			// after test suite is over, set attributes of the test suite XML element
			testSuiteElement.setAttribute("name", name);
			// Suite attributes are filled from testSummary, which must have been registered before
			// execution started.
			testSuiteElement.setAttribute("time", Long.toString(getTestDurationSeconds()));
			testSuiteElement.setAttribute("timestamp", timestamp.toString());
			testSuiteElement.setAttribute("tests", Integer.toString(testSummary.numTestCases));
			testSuiteElement.setAttribute("failures", Integer.toString(testSummary.numFails));
			testSuiteElement.setAttribute("errors", Integer.toString(testSummary.numErrors));
		}
	}

	public void verificationStarted(ILocation location) {
	}

	public void verificationEnded(ILocation location, List<ILocation> stackTrace) {
	}

	public void testSkipped(ITestType type, ILocation location, String name, String description, String comment,
			Date timestamp) {
	}

	/**
	 * Collects the failure messages for a testcase in a readable format
	 *
	 * @param type string representation of the message type ("ERROR", "FATAL", "XPASS", "FAIL")
	 * @param text text of the message
	 * @param detail details of the message
	 */
	private void collectFailMessages(String type, String text, String detail) {
		if (failMessages.length() != 0) {
			failMessages.append("\n");
		}
		failMessages.append(type);
		failMessages.append(": ");
		// text must not be null; detail may be null.
		if (text.length() != 0) {
			failMessages.append(text);
		}
		if ((detail != null) && (detail.length() != 0)) {
			failMessages.append("\n");
			failMessages.append(detail);
		}
	}

	public void message(MessageType type, ILocation location, String text,
			String detail, Date timestamp, ILocation desktopScreenshot, List<ILocation> stackTrace) {
		// Warnings count as failure text here, although they are not counted as failures in the
		// summary.
		switch(type) {
		case Fatal:
		case Error:
		case Warning:
			collectFailMessages(type.toString(), text, detail);
			break;
		default:
			break;
		}
	}

	/**
	 * Collects result messages for a testcase in a readable format
	 *
	 * @param type result type
	 * @param text text of the message
	 * @param detail details of the message
	 */
	private void logResult(ResultType type, String text,
			String detail) {
		// XPass is treated as a failure because an expected failure unexpectedly passed.
		switch(type) {
		case XPass:
		case Fail:
		case Error:
		case Fatal:
			collectFailMessages(type.toString(), text, detail);
			break;
		default:
			break;
		}
	}

	public void screenshotResult(ResultType type, ILocation location,
			String objectName, String path, ILocation failedImage, Date timestamp,
			ILocation desktopScreenshot) {
		// The object name serves as the message text and the path as its detail.
		logResult(type, objectName, path);
	}

	public void tableResult(ResultType type,
			ILocation location,
			String objectName,
			String message,
			ITableDiffModel model,
			Date timestamp,
			ILocation desktopScreenshot) {
		logResult(type, objectName, message);
	}

	public void objectPropertyResult(ResultType type, ILocation location,
			String objectName, String property, String expected,
			String actual, Date timestamp, ILocation desktopScreenshot) {
		logResult(type, objectName, property);
	}

	public void scriptedResult(ResultType type, ILocation location,
			String name, String description, Date timestamp,
			ILocation desktopScreenshot) {
		logResult(type, name, description);
	}

	public void attachmentResult(Date timestamp, AttachmentType attachmentType, ILocation location,
			ILocation desktopScreenshot, String path) {
	}

	public void titanResult(ResultType type, ILocation location, String objectName, String detail,
			ILocation failedObjectDump, Date timestamp, ILocation desktopScreenshot) {
		logResult(type, objectName, detail);
	}
	
	/**
	 * Compute the time in seconds between to events.
	 * @param startTime time of the start event
	 * @param endTime time of the end event
	 * @return time difference in seconds, 0 if one of the times is missing
	 */
	private static long getDurationSeconds(Date startTime, Date endTime) {
	    if ((endTime != null) && (startTime != null)) {
            // Integer division truncates, e.g. 2500 ms gives 2 seconds.
            return (endTime.getTime()-startTime.getTime())/1000L;
        }
        else {
        	return 0L;
        }
    }

	/**
	 * Compute the time which was needed to run all testcases of a test suite.
	 * @return the time in seconds
	 */
	private long getTestDurationSeconds() {
		return getDurationSeconds(testSummary.startTime, testSummary.endTime);		
    }

	/**
	 * Cleanup (remove event handler)
	 */
	private void cleanUp() {
		if (executor != null) {
			executor.removeReportListener(this);
		}
		if (testSummary != null) {
			// testSummary is only set after executor was created, so executor is not null here.
			executor.removeReportListener(testSummary);
		}
	}

	/**
	 * Logs the number of test executed, failed test cases and the overall test time 
	 * to the CruiseControl build log.
	 */
	private void logReportSummary() {
		 logger.logMsg("Tests run : " + testSummary.numTestCases
				 		+ ", Failures : " + testSummary.numFails
				 		+ ", Errors : " + testSummary.numErrors
				 		+ ", Fatals : " + testSummary.numFatals,
				 		ICruiseControlLogger.Priority.INFO);
		logger.logMsg("Running test cases took " + getTestDurationSeconds() + " seconds", ICruiseControlLogger.Priority.INFO);
		
    }

	/**
	 * Creates a error message for CruiseControl if there is a mismatch between the errors, 
	 * failures or the return code of the test runner and the configuration.
	 * @param runnerExitCode return code from the test runner
	 * @return short human readable error message
	 */
	private String composeErrorMessage(int runnerExitCode) {
        StringBuilder errorMessage = new StringBuilder();
        if (testSummary.numErrors > 0) {
        	errorMessage.append("errors");
        }
        if (testSummary.numFatals > 0) {
        	if (errorMessage.length() != 0) {
        		errorMessage.append(", ");
        	}
        	errorMessage.append("fatals");
        }
        if (testConfig.getFailOnVerificationFail() && testSummary.numFails > 0) {
        	if (errorMessage.length() != 0) {
        		errorMessage.append(", ");
        	}
        	errorMessage.append("failures");
        }
        if (errorMessage.length() != 0) {
        	errorMessage.insert(0, "Squish tests contain ");
        }
        if (runnerExitCode != 0) {
        	if (errorMessage.length() != 0) {
        		errorMessage.append(" and ");
        	}
        	else {
        		errorMessage.append("Squish tests fail as ");
        	}
        	errorMessage.append("the squishrunner exited with the return code ");
        	errorMessage.append(runnerExitCode);
        }
        return errorMessage.toString();
	}
	
	/**
	 * Executes the test with the given configuration and returns XML elements to show 
	 * the testing results in the CruiseControl web page.
	 * @return XML element that contains all necessary information to produce a CruiseControl readable build log file
	 * @throws CruiseControlException if the test execution fails to execute all test cases
	 */
	Element executeTests() throws CruiseControlException {
		try {
			setupTestExecutor();
			// The summary handler must be registered before executeTest so it receives the whole
			// report stream.
			setupTestSummaryHandler();
			int runnerExitCode = executeTest();
			logReportSummary();
			// Duration is converted from seconds back to milliseconds for DateUtil.
			buildLogElement.setAttribute("time", DateUtil.getDurationAsString(getTestDurationSeconds() * 1000L));
			buildLogElement.addContent(testSuiteElement);
			// compose an error message if
			// 1. there are failures (if testConfig.setFailOnVerificationFail("true")),
			// 2. errors or fatals and
			// 3. the return code of the test runner is not 0
			String errorMessage = composeErrorMessage(runnerExitCode);
			if (errorMessage.length() != 0) {
				buildLogElement.setAttribute("error", errorMessage);
			}
		} catch(CruiseControlException e) {
			throw e;
		} finally {
			cleanUp();
		}
		return buildLogElement;
	}

	/**
	 * @return true if a automatically started Squish server is used. False if the user has  
	 * defined the host and the port number of the server.
	 */
	private boolean useAutomaticSquishServer() {
				return ((testConfig.getHost().length() == 0) || (testConfig.getPort() == -1));
	}

	/**
	 * Sets all parameters from {@link #testConfig} into {@link #executor}.
	 * @throws CruiseControlException if Squish package or test suite cannot be found 
	 * or if a report generator cannot be added.
	 */
	private void setupTestExecutor() throws CruiseControlException {
	    executor = TestExecutorFactory.createExecutor();
	    executor.addReportListener(this);
	    try {
	    	executor.setSquishDirectory(testConfig.getSquishPath());
	    } catch(FileNotFoundException e) {
	       	throw new CruiseControlException("Squish package not found at: " + testConfig.getSquishPath(), e);
	    }
	    try {
		    executor.setSuiteDirectory(testConfig.getTestSuitePath());
		} catch (FileNotFoundException e) {
		    throw new CruiseControlException("Test suite not found at: " + testConfig.getTestSuitePath(), e);
		}  
		try {
			if ((this.testConfig.getReports() != null)) {
    	        // Adding the same report generator twice fails and aborts the build.
    	        for (SquishTestBuilder.Reports.Report r : this.testConfig.getReports()) {
                	executor.addReportGen(r.getFormat(), new File(r.getFile()));
				}
			}
		} catch (ReportGenAlreadyUsedException e) {
			throw new CruiseControlException(e.getMessage(), e);
		}
		if (!useAutomaticSquishServer()) {
			executor.setServerHost(testConfig.getHost());
		    executor.setServerPort(testConfig.getPort());
		}
		executor.setBrowser(testConfig.getWebbrowser());
		executor.setBrowserArguments(testConfig.getWebbrowserargs());
		executor.setSnoozeFactor(testConfig.getSnoozeFactor());
		executor.setReportFile(testConfig.getReportFilePath());
		// An empty result directory leaves the executor default in place.
		if (testConfig.getResultDir().length() != 0) {
            executor.setResultDir(new File(testConfig.getResultDir()));
		}
	}
	
	/**
	 *  Sets up the test summary handler to collect the test results from the report stream of the 
	 *  test executor.
	 */
	private void setupTestSummaryHandler() {
		testSummary = new TestSummaryHandler();
		executor.addReportListener(testSummary);		
	}

	/**
	 * Executes the test suite of {@link #executor}, either 
	 * if there are a list of test cases defined in the configuration file 
	 * or the complete test suite is going to be tested.
	 * @return exit code of the squishrunner
	 * @throws CruiseControlException if the test execution fails, e.g. if
	 * <ol>
	 * <li> squishrunner can't be started
	 * </ol>
	 */
	private int executeTest() throws CruiseControlException {		
		int ret = 0;
		try {
			// A non-empty list of test case names runs only those cases; otherwise the whole suite
			// runs.
			if (!testConfig.getTestCaseNames().isEmpty()) {
				ret = executor.executeTestCases(testConfig.getTestCaseNames());
			} else {
				ret =  executor.executeTestSuite();
			}
		} catch (TestCaseStartException e) {
			 throw new CruiseControlException("Could not start test", e);
		} catch (TestSuiteLoadException e) {
			 throw new CruiseControlException("Could not locate suite: " + testConfig.getTestSuitePath(), e);
		} catch (ExecutionException e) {
			 throw new CruiseControlException("Problem with the specified Squish directory", e);
		} catch (TestCaseNotFoundException e) {
			 throw new CruiseControlException("Could not find testcase", e);
		} catch (UnsupportedVersionException e) {
			 throw new CruiseControlException("Problem with the specified Squish directory", e);
		} catch (InterruptedException e) {
			throw new CruiseControlException("Test execution got interrupted", e);
		}
		return ret;
	}
}
