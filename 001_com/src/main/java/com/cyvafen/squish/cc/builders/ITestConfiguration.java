/*
 * Read-only settings for one Squish test run; the executor uses an automatically started server
 * when the host is empty or the port is -1.
 */
package com.cyvafen.squish.cc.builders;

import java.util.Vector;

interface ITestConfiguration {

	String getSquishPath();

	String getTestSuitePath();

	Vector<String> getTestCaseNames();

	Vector<SquishTestBuilder.Reports.Report> getReports();

	String getHost();

	int getPort();

	float getSnoozeFactor();

	String getWebbrowser();

	String getWebbrowserargs();

	String getResultDir();

	String getReportFilePath();


	boolean getFailOnVerificationFail();

}
