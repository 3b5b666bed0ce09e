package com.cyvafen.squish.runner;

/**
 * Debugger callbacks; requests made on ITestDebugger are answered here asynchronously.
 */
public interface ITestDebuggerEventListener {
	
	public abstract void breakpointHit(String filename, int lineNumber);

	/**
	 * A breakedOnObjectLookupError() is always preceded by a missingStep().
	 */
	public abstract void breakedOnObjectLookupError(String filename, int lineNumber, String objName, String errorMessage);

	/**
	 * This should be called prior to the breakedOnObjectLookupError().
	 * This event is issued when the OneFinder tries to resolve an object came from script.
	 * It is thought as an event for IDE to display object spy. 
	 * @param stepIndex is an nth (0-based) object did not find on script.
	 * @param fullObjectName that can be used for showing its name in the ObjectSpy.
	 */
	public abstract void missingStep(int stepIndex, String fullObjectName);

	public abstract void stepFinished(String filename, int lineNumber);

	/**
	 * Sent when execution pauses at filename and lineno.
	 */
	public abstract void suspended(String filename, int lineno);

	public abstract void steppingInto();
	public abstract void steppingOver();

	public abstract void steppingReturn();
	
	public abstract void receivedVariables(Variable[] variables);

	/**
	 * Overload for the children of one variable, as asked with getVariableBindings(Variable).
	 */
	public abstract void receivedVariables(String parentvar, Variable[] variables);

	public abstract void receivedFrameInfo(String filename, int lineNumber);

	public abstract void receivedEvaledExpression(String ans);

	public abstract void receivedLaunchApplicationResult(String ans);
	
}
