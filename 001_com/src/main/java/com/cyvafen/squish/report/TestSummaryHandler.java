/*
 * Accumulates counts of tests by kind and of results and messages by severity over a whole report,
 * and records its time span. The fields are public and are read directly afterwards, since
 * reportEnded does nothing. Errors and fatals from messages and from verification results go into
 * the same two counters.
 */
package com.cyvafen.squish.report;

import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.util.Date;
import java.util.List;

public class TestSummaryHandler implements IReportEventHandler {

	public int numTestSuites = 0;
	public int numTestCases = 0;
	public int numFeatures = 0;
	public int numScenarios = 0;
	public int numPasses = 0;
	public int numFails = 0;
	public int numErrors = 0;
	public int numFatals = 0;
	public int numWarnings = 0;
	public Date startTime;
	public Date endTime;

	@Override
	public void reportStarted(int version) {
		
	}

	@Override
	public void reportEnded() {

	}

	@Override
	public void testStarted(ITestType type, ILocation location, String name, String summary, String description,
			Date startTime, Integer retryNumber, Integer maxRetries) {
		// Only the first started test sets the start, so later and nested tests don't move it.
		if(this.startTime == null) {
			this.startTime = startTime;
		}
		
		// ScenarioOutline, Step, Row, Section and Custom are not counted.
		switch(type.getType()) {
		case TestSuite:
			numTestSuites++;
			break;
		case TestCase:
			numTestCases++;
			break;
		case Feature:
			numFeatures++;
			break;
		case Scenario:
			numScenarios++;
			break;
		default:
			break;
		}
	}

	@Override
	public void testEnded(ITestType type, ILocation location, String name, Date endTime) {
		// Overwritten on every end, so the last test to close wins. For properly nested tests that
		// is the outermost one.
		this.endTime = endTime;
	}

	@Override
	public void testSkipped(ITestType type, ILocation location, String name, String description, String comment,
			Date time) {

	}

	@Override
	public void message(MessageType type, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot, List<ILocation> stackTrace) {
		
		// Log and MemLog messages fall through uncounted.
		switch(type) {
		case Error:
			numErrors++;
			break;
		case Fatal:
			numFatals++;
			break;
		case Warning:
			numWarnings++;
			break;
		}

	}

	@Override
	public void verificationStarted(ILocation location) {
		
	}

	@Override
	public void verificationEnded(ILocation location, List<ILocation> stackTrace) {
		
	}

	/**
	 * Maps verification outcomes onto the counters, e.g. results Pass, XFail and XPass give
	 * numPasses 2 and numFails 1.
	 */
	private void countResultType(ResultType type) {
		switch(type) {
		case Pass:
		case XFail:
			numPasses++;
			break;
		case XPass:
		case Fail:
			numFails++;
			break;
		case Fatal:
			numFatals++;
			break;
		case Error:
			numErrors++;
			break;
		}
	}
	
	@Override
	public void screenshotResult(ResultType type, ILocation location, String text, String detail, ILocation failedImage,
			Date time, ILocation desktopScreenshot) {
		countResultType(type);	
	}

	@Override
	public void tableResult(ResultType type, ILocation location, String text, String detail, ITableDiffModel tableDiff,
			Date time, ILocation desktopScreenshot) {
		countResultType(type);		
	}

	@Override
	public void objectPropertyResult(ResultType type, ILocation location, String text, String detail,
			String expectedValue, String actualValue, Date time, ILocation desktopScreenshot) {
		countResultType(type);	
	}

	@Override
	public void scriptedResult(ResultType type, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot) {
		countResultType(type);	
	}

	@Override
	public void attachmentResult(Date time, AttachmentType type, ILocation location, ILocation testFrame, String path) {

	}

	@Override
	public void titanResult(ResultType type, ILocation location, String text, String detail, ILocation failedObjectDump,
			Date time, ILocation desktopScreenshot) {
		countResultType(type);
	}

}
