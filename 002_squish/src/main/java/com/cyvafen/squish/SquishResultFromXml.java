/*
 * Builds a SquishResult from a saved XML report by parsing it on a separate XmlParserThread that
 * feeds each report event back to this object as its only handler. The constructor blocks until
 * that thread ends. Suite and test case starts set the suite name and append test case records,
 * and verification starts remember the script location. Each later verification result or script
 * message is counted and, once a test case exists, stored under the latest test case.
 */
package com.cyvafen.squish;

import com.cyvafen.squish.report.IFileLocation;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;
import com.cyvafen.squish.util.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class SquishResultFromXml implements IReportEventHandler {
	private final SquishResult result = new SquishResult();

	/**
     * Data class used for storing the current file and line number of
     * the script executing the VP when a VP Report* event occurs.
     */
    private static final class VPInfo {
        public String fileName;
        public int lineNumber;
    }
    
    /**
     * Shared between verificationStarted and the result callbacks. It is written on each
     * verification start, read by the results that follow, and never cleared, so a result arriving
     * without its own verification start reuses the previous location, or null and 0 before the
     * first one.
     */
    private final VPInfo currentVPInfo = new VPInfo();
    
	/**
	 * Opening the file fails with a plain IOException before the try. Any later failure while
	 * creating, starting or waiting on the parser, including an interrupted join, is wrapped in a
	 * SquishException.
	 */
	public SquishResultFromXml(File xmlFilePath) throws IOException, SquishException {
		final List<IReportEventHandler> reportHandlers = new LinkedList<IReportEventHandler>();
		reportHandlers.add(this);
		
    	FileInputStream fi = new FileInputStream(xmlFilePath);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
			
			// the parser thread reads from its own stream
            FileInputStream inflaterInputStream = new FileInputStream(xmlFilePath);
            XmlParserThread thread = new XmlParserThread(inflaterInputStream, reportHandlers);
            thread.start();
            // The constructor returns only after parsing has finished, so the result is complete.
            thread.join(); // wait for parsing to finish
            
        } catch (Exception e) {
            throw new SquishException(e);
        } finally {
        	if (fi != null)
        		fi.close();
        }
    }

	public SquishResult getSquishResult() {
    	return result;
    }

	@Override
	public void videoCaptureStartResult(ZonedDateTime timestamp,
			ILocation attachedVideo, ILocation location, String actionName) {
	}

	@Override
	public void videoCaptureEndResult(ZonedDateTime timestamp,
			ILocation attachedVideo, ILocation location, String actionName) {
	}
	
	@Override
	public void reportStarted(int versionChange) {
		
	}

	@Override
	public void reportEnded() {
		
	}

	@Override
	public void testSkipped(ITestType testType, ILocation where, String testID,
			String message, String reason, ZonedDateTime timestamp) {
		
	}

	@Override
	public void testStarted(ITestType testType, ILocation where, String testID,
			String inputName, String testDescription,
			ZonedDateTime timestamp, Integer retryNumber,
			Integer maxRetries) {
		// A test case start opens a new record that later messages and results go into until the
		// next test case starts; a suite start only names the suite and sets its start time.
		if (testType.getType() == ITestType.StandardType.TestCase) {
	        this.result.addTestCaseResult(new TestCaseResult());
	        this.result.getLastTestCaseResult().setName(testID);
	        this.result.getLastTestCaseResult().setStartTimestamp(timestamp);
	        this.result.incTestCases();
		}
		else if (testType.getType() == ITestType.StandardType.TestSuite) {
			result.setSuiteName(testID);
			result.setStartTimestamp(timestamp);
		}
	}

	@Override
	public void testEnded(ITestType testType, ILocation where,
			String testName, ZonedDateTime timestamp) {
		// The emptiness check avoids the NoSuchElementException that getLastTestCaseResult would
		// throw if an end event arrived before any test case start.
		if (testType.getType() == ITestType.StandardType.TestCase &&
				this.result.containsTestCases()) {
			this.result.getLastTestCaseResult().setEndTimestamp(timestamp);
		}
	}

	@Override
	public void message(MessageType msgType, ILocation where, String message,
			String details, ZonedDateTime timestamp,
			ILocation screenshotAttachment, List<ILocation> stackTrace) {
		// Errors, fatals and warnings are counted even when no test case is open, although
		// addMessageResult then stores nothing; other message types are stored but not counted.
		if (MessageType.Error == msgType) {
	        result.incErrors();
	    } else if (MessageType.Fatal == msgType) {
	        result.incFatals();
	    } else if (MessageType.Warning == msgType) {
	        result.incWarnings();
	    }
	    // The location must be an IFileLocation, or the cast throws ClassCastException; messages
	    // use their own location and an empty verification name rather than the remembered
	    // verification point.
	    this.addMessageResult(msgType.toString(),
	    		UriUtils.uriToPath(where.getUri()),
	                                 "", message, details, timestamp, ((IFileLocation)where).getLineNumber());
	}
	
	@Override
	public void verificationStarted(ILocation where) {
		this.currentVPInfo.fileName = UriUtils.uriToPath(where.getUri());
        this.currentVPInfo.lineNumber = ((IFileLocation)where).getLineNumber();
	}

	@Override
	public void verificationEnded(ILocation where, List<ILocation> stackTrace) {
		
	}

	@Override
	public void screenshotResult(ResultType result, ILocation where, String resultMsg,
			String detail, ILocation expectedPicture, ZonedDateTime timestamp,
			ILocation desktopScreenshot) {
		// The file and line come from the last verificationStarted, while the verification name is
		// the path of the result's own location.
		this.countResultType(result);
	    this.addMessageResult(result.toString(), this.currentVPInfo.fileName,
	    		UriUtils.uriToPath(where.getUri()), resultMsg, detail, timestamp, this.currentVPInfo.lineNumber);
	}

	@Override
	public void tableResult(ResultType result, ILocation where, String resultMsg,
			String detail, ITableDiffModel tableDiff, ZonedDateTime timestamp,
			ILocation desktopScreenshot) {
		this.countResultType(result);
	    this.addMessageResult(result.toString(), this.currentVPInfo.fileName,
	    		UriUtils.uriToPath(where.getUri()), resultMsg, detail, timestamp, this.currentVPInfo.lineNumber);
	}

	@Override
	public void objectPropertyResult(ResultType result, ILocation where,
			String resultMsg, String detail, 
			String expectedValue, String actualValue,
			ZonedDateTime timestamp,
			ILocation desktopScreenshot) {
		this.countResultType(result);
	    this.addMessageResult(result.toString(), this.currentVPInfo.fileName,
	    		UriUtils.uriToPath(where.getUri()), resultMsg, detail, timestamp, this.currentVPInfo.lineNumber);
	}

	@Override
	public void scriptedResult(ResultType result, ILocation where,
			String resultMsg, String detail, ZonedDateTime timestamp,
			ILocation desktopScreenshot) {
		this.countResultType(result);
	    this.addMessageResult(result.toString(), this.currentVPInfo.fileName,
	    		"", resultMsg, detail, timestamp, this.currentVPInfo.lineNumber);
	}

	@Override
	public void titanResult(ResultType result, ILocation where, String resultMsg,
			String detail, ILocation failedObjectDump, ZonedDateTime timestamp,
			ILocation desktopScreenshot) {
		this.countResultType(result);
	    this.addMessageResult(result.toString(), this.currentVPInfo.fileName,
	    		UriUtils.uriToPath(where.getUri()), resultMsg, detail, timestamp, this.currentVPInfo.lineNumber);
	}
	
	@Override
	public void attachmentResult(ZonedDateTime timestamp,
			AttachmentType attachment, ILocation attachedUri,
			ILocation where, String attachmentName) {
	}
	
	/**
	 * Drops the entry when no test case record exists yet, for example for events reported at
	 * suite level before the first test case; the counters have already been updated by then.
	 */
	private void addMessageResult(String type, String fileName,
            String vpName, String resultMsg, String detailMsg,
            ZonedDateTime timestamp, int lineNumber) {
		if (!this.result.containsTestCases()) return;
		
		MessageResult msgResult = new MessageResult();
		msgResult.setType(type);
		msgResult.setFileName(fileName);
		msgResult.setVPName(vpName);
		msgResult.setResultMsg(resultMsg);
		if (detailMsg != null) {
			// Each line of the detail becomes its own array element, so "a\nb" yields two entries;
			// a null detail leaves the detailed message unset.
			msgResult.setDetailedMsg(detailMsg.split("\n"));
		}
		msgResult.setTimestamp(timestamp);
		msgResult.setLineNumber(lineNumber);
		this.result.getLastTestCaseResult().addMessageResult(msgResult);
	}
	
	/**
	 * Error and Fatal results raise the same counters as error and fatal messages, so those totals
	 * mix both sources; any other result type is not counted.
	 */
	private void countResultType(ResultType result) {
        switch (result) {
            case Pass: this.result.incPasses(); break;
            case Fail: this.result.incFailures(); break;
            case XPass: this.result.incXPasses(); break;
            case XFail: this.result.incXFailures(); break;
            case Error: this.result.incErrors(); break;
            case Fatal: this.result.incFatals(); break;
            default: break;
        }
    }
}
