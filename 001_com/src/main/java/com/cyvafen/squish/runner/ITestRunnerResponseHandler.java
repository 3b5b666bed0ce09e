/*
 * Callbacks for the parsed events of an XML 2.x report. Start and end calls bracket a report, a
 * test or a verification, and messages and results carry their descriptions as TestResultMessage
 * arrays.
 */
package com.cyvafen.squish.runner;

import java.util.Date;

/**
 * Receives the events of an XML 2.x report, as read by Xml2ReportParser.
 */
public interface ITestRunnerResponseHandler {

	/**
	 * The outcome passed to handleResult.
	 */
	public static enum TestResultType {
		Pass, Failure, UnexpectedPass, ExpectedFailure, Error, Fatal
	}

	void handleReportStart(int majorVersion, int minorVersion);

	void handleReportEnd();

	void handleTestStart(String name, Date time);

	void handleTestEnd(String tcname, Date time);

	void handleMessage(String tcname, String type, TestResultMessage[] msg, Date time, String fileName, int lineNo);

	void handleVerificationStart(String tcname, String name, String fileName, int lineNo, String type);

	void handleVerificationEnd(String tcname);

	void handleResult(String tcname, TestResultType type, Date time, TestResultMessage[] msg);

}
