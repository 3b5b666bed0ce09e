/*
 * Derives a pass or fail status for each test from a stream of report events and prints one line
 * per test when the report ends. testStarted pushes a TestInfo onto a stack of open tests and also
 * appends it to a list in start order. testEnded pops it, stamps the end time and passes a failure
 * up to the enclosing test. Error and fatal messages and failing results mark the innermost open
 * test as failed. Events must therefore arrive nested, and every failure event needs an open test,
 * because peek or pop on an empty Stack throws EmptyStackException.
 */
package com.cyvafen.squish.report;

import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class FailureSummaryHandler implements IReportEventHandler {
	/**
	 * One record per started test. The same object sits on the stack and in the list, so a failure
	 * marked through the stack shows up in the final printout.
	 */
	class TestInfo {
	    String title;
	    Date startTime;
	    Date endTime;
		public TestInfo(String title, Date startTime) {
			this.title = title;
			this.startTime = startTime;
		}
		boolean failed = false;
	}
	/**
	 * The innermost open test is on top, and failures are recorded there.
	 */
	Stack<TestInfo> openTests = new Stack<TestInfo>();
	/**
	 * Keeps every test in testStarted order after it closes, for the summary in reportEnded.
	 */
	List<TestInfo> executedTests = new ArrayList<>();

	@Override
	public void reportStarted(int version) {
		
	}

	@Override
	public void reportEnded() {
		for(TestInfo ti : executedTests) {
			String failed = ti.failed ? "Failed" : "Passed";
			// Whole seconds by integer division of the millisecond gap, e.g. start 1000 ms and end
			// 3500 ms print 2. endTime is dereferenced, so each listed test must have ended by
			// now.
			System.out.println(ti.title+" executed in "+((ti.endTime.getTime()-ti.startTime.getTime()) / 1000)+" seconds. "+failed);
		}
	}

	@Override
	public void testStarted(ITestType type, ILocation location, String name, String summary, String description,
			Date startTime, Integer retryNumber, Integer maxRetries) {

		// The title is the type's string form, a colon and the test name.
		TestInfo ti = new TestInfo(type.toString()+": "+name, startTime);
		
		openTests.push(ti);
		executedTests.add(ti);
	}

	@Override
	public void testEnded(ITestType type, ILocation location, String name, Date endTime) {
		TestInfo ti = openTests.pop();
		ti.endTime = endTime;
		
		// a failure propagates to the enclosing test, if there is one
		if(ti.failed && !openTests.isEmpty()) {
			openTests.peek().failed = true;
		}
	}

	@Override
	public void testSkipped(ITestType type, ILocation location, String name, String description, String comment,
			Date time) {

	}

	@Override
	public void message(MessageType type, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot, List<ILocation> stackTrace) {
		// Only Fatal and Error messages mark a failure. Log, Warning and MemLog leave the status
		// unchanged.
		switch(type) {
		case Fatal:
			openTests.peek().failed = true;
			break;
		case Error:
			openTests.peek().failed = true;
			break;
		default:
			break;
		}

	}

	@Override
	public void verificationStarted(ILocation location) {
		
	}

	@Override
	public void verificationEnded(ILocation location, List<ILocation> stackTrace) {
	}

	@Override
	public void screenshotResult(ResultType type, ILocation location, String text, String detail,
			ILocation failedImage, Date time, ILocation desktopScreenshot) {
		checkResultType(type);
	}

	/**
	 * Shared by all five result callbacks. Pass and XFail fall to default and leave the open
	 * test's status unchanged.
	 */
	public void checkResultType(ResultType type) {
		switch(type) {
		// XPass counts as a failure here, alongside Fail, Fatal and Error.
		case XPass:
		case Fail:
		case Fatal:
		case Error:
			openTests.peek().failed = true;
		default:
			break;
		
		}
	}

	@Override
	public void tableResult(ResultType type, ILocation location, String text, String detail, ITableDiffModel tableDiff,
			Date time, ILocation desktopScreenshot) {
		checkResultType(type);
	}

	@Override
	public void objectPropertyResult(ResultType type, ILocation location, String text, String detail,
			String expectedValue, String actualValue, Date time, ILocation desktopScreenshot) {
		checkResultType(type);
	}

	@Override
	public void scriptedResult(ResultType type, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot) {
		checkResultType(type);	
	}

	@Override
	public void attachmentResult(Date time, AttachmentType type, ILocation location, ILocation testFrame, String path) {

	}

	@Override
	public void titanResult(ResultType type, ILocation location, String text, String detail, ILocation failedObjectDump,
			Date time, ILocation desktopScreenshot) {
		checkResultType(type);
	}

}
