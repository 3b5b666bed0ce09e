/*
 * Receiver of report events: the start and end of a report, nested tests, messages, verification
 * brackets and results for each verification kind. Each result callback gets a ResultType, text,
 * detail, a time and a desktop screenshot location. Some kinds add more, such as a failed image, a
 * table diff, or expected and actual values. Both handlers shown depend on testStarted and
 * testEnded calls nesting properly, with messages and results arriving while a test is open.
 */
package com.cyvafen.squish.report;

import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.util.Date;
import java.util.List;

public interface IReportEventHandler {

	public static enum ResultType {
		/**
		 * The handlers treat XFail as a pass and XPass as a fail, the reverse of their plain
		 * counterparts.
		 */
		Pass, Fail, XPass, XFail, Fatal, Error
	}

	public static enum MessageType {
		Log, Warning, Error, Fatal, MemLog
	}

	public static enum AttachmentType {
		File, Screenshot, UiCoverage
	}

	/**
	 * TestSummaryHandler switches on getType to count suites, cases, features and scenarios; it
	 * ignores the other standard kinds.
	 */
	public static interface ITestType {
		public String getCustomTypeText();
		
		public enum StandardType {
			TestCase, TestSuite, Feature, Scenario, ScenarioOutline, Step, Row, Section, Custom
		}
		
		public StandardType getType();
	}

	void reportStarted(int version);

	void reportEnded();

	void testStarted(ITestType type, ILocation location, String name, String summary, String description, Date startTime,
			Integer retryNumber, Integer maxRetries);

	void testEnded(ITestType type, ILocation location, String name, Date endTime);

	void testSkipped(ITestType type, ILocation location, String name, String description, String comment, Date time);

	void message(MessageType type, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot, List<ILocation> stackTrace);

	void verificationStarted(ILocation location);

	void verificationEnded(ILocation location, List<ILocation> stackTrace);

	void screenshotResult(ResultType type, ILocation location, String text, String detail, ILocation failedImage,
			Date time, ILocation desktopScreenshot);

	void tableResult(ResultType result, ILocation location, String text, String detail, ITableDiffModel tableDiffModel,
			Date time, ILocation desktopScreenshot);
	
	void objectPropertyResult(ResultType result, ILocation location, String text, String detail, String expectedValue, String actualValue,
			Date time, ILocation desktopScreenshot);

	void scriptedResult(ResultType result, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot);

	void attachmentResult(Date time, AttachmentType type, ILocation location, ILocation testFrame, String path);

	void titanResult(ResultType result, ILocation location, String text, String detail, ILocation failedObjectDump,
			Date time, ILocation desktopScreenshot);

}
