package com.cyvafen.squish.report;

import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.util.Date;

public interface IReportEventHandler {

	/**
	 * XPass and XFail mark results whose outcome was expected to fail: XPass is an unexpected pass
	 * and XFail is an expected failure.
	 */
	public static enum ResultType {
		Pass, Fail, XPass, XFail, Fatal, Error
	}

	public static enum MessageType {
		Log, Warning, Error, Fatal, MemLog
	}

	public static interface ITestType {
		public String getCustomTypeText();
		
		/**
		 * Custom marks a type whose label comes from getCustomTypeText.
		 */
		public enum StandardType {
			TestCase, TestSuite, Feature, Scenario, ScenarioOutline, Step, Row, Section, Custom
		}
		
		public StandardType getType();
	}

	void reportStarted(int version);

	void reportEnded();

	/**
	 * Calls to testStarted and testEnded nest like brackets: each start is closed by its end,
	 * innermost first.
	 */
	void testStarted(ITestType type, ILocation location, String name, String summary, String description, Date startTime);

	void testEnded(ITestType type, ILocation location, String name, Date endTime);

	void message(MessageType type, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot);

	void verificationStarted(ILocation location);

	void verificationEnded(ILocation location);

	void screenshotResult(ResultType type, ILocation location, String text, String detail, ILocation failedImage,
			Date time, ILocation desktopScreenshot);

	void tableResult(ResultType result, ILocation location, String text, String detail, ITableDiffModel tableDiffModel,
			Date time, ILocation desktopScreenshot);
	
	void objectPropertyResult(ResultType result, ILocation location, String text, String detail, String expectedValue, String actualValue,
			Date time, ILocation desktopScreenshot);

	void scriptedResult(ResultType result, ILocation location, String text, String detail, Date time,
			ILocation desktopScreenshot);

}
