/*
 * Gives IReportEventHandler a do-nothing base. Each callback below has an empty body, so a
 * subclass overrides only the report events it needs and silently ignores the rest. Nothing is
 * stored, so an instance keeps no state between calls. The order in which a report source calls
 * these methods has no effect here.
 */
package com.cyvafen.squish.report;

import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.util.Date;
import java.util.List;

/**
 * The class is not abstract, so it can also be passed directly wherever a handler is required but
 * no report output is wanted.
 */
public class ReportEventHandlerAdapter implements IReportEventHandler {

	@Override
	public void reportStarted(int formatVersion) {
		
	}
	
	@Override
	public void reportEnded() {
		
	}
	
	/**
	 * This ignores every argument. retryNumber and maxRetries are boxed Integers, so an override
	 * that reads them must allow for null.
	 */
	@Override
	public void testStarted(ITestType type, ILocation location,
			String name, String condition, String script, Date timestamp,
			Integer retryNumber, Integer maxRetries) {
		
	}
	
	@Override
	public void testEnded(ITestType type, ILocation location,
			String condition, Date timestamp) {
			
	}
	
	@Override
	public void testSkipped(ITestType type, ILocation location, String condition, String script, String reason, Date timestamp) {
			
	}
	
	@Override
	public void message(MessageType type, ILocation location,
			String message, String correctedMessage, Date correctionDate, ILocation desktop,
			List<ILocation> stackTrace) {
		
	}
	
	@Override
	public void verificationStarted(ILocation location) {
		
	}
	
	@Override
	public void verificationEnded(ILocation location, List<ILocation> stackTrace) {
		
	}
	
	@Override
	public void screenshotResult(ResultType type, ILocation location,
			String name, String description, ILocation image, Date timestamp, ILocation desktop) {
		
	}
	
	@Override
	public void tableResult(ResultType type, ILocation location, String name,
			String description, ITableDiffModel tableDiffModel, Date timestamp, ILocation desktop) {
	}
	
	@Override
	public void objectPropertyResult(ResultType type, ILocation location, String name,
			String description, String expected, String actual, Date timestamp, ILocation desktop) {
		
	}
	
	@Override
	public void scriptedResult(ResultType type, ILocation location, String name,
			String description, Date timestamp, ILocation desktop) {
	}
	
	/**
	 * Unlike the other result callbacks, this one takes the timestamp first and has no ResultType.
	 * An override must match this exact parameter order.
	 */
	@Override
	public void attachmentResult(Date timestamp, AttachmentType type, ILocation url, ILocation testFrame,
			String path) {
	}
	
	@Override
	public void titanResult(ResultType type, ILocation location,
			String name, String description, ILocation image, Date timestamp, ILocation desktop) {
	}
	
}
