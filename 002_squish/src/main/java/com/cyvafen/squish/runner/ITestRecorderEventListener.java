/*
 * Callbacks a test recorder sends as it starts, logs, quits and reports its id.
 */
package com.cyvafen.squish.runner;

public interface ITestRecorderEventListener {
	public void recorderStarted();
	public void logMsgReceived(String msg);
	public void recorderQuitted();
	
	public void receivedRecorderId(String value);
}
