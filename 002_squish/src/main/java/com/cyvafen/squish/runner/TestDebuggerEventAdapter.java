/*
 * Gives ITestDebuggerEventListener empty method bodies. A listener attached with
 * ITestDebugger.addEventListener then overrides only the breakpoint, stepping, variable,
 * evaluation or launch results it handles.
 */
package com.cyvafen.squish.runner;

public class TestDebuggerEventAdapter implements ITestDebuggerEventListener {

	@Override
	public void breakpointHit(String filename, int lineNumber) {
		
	}
	
	/**
	 * Left empty, although the interface says a missingStep always comes before
	 * breakedOnObjectLookupError. A subclass that tracks that pair must override both methods.
	 */
	@Override
	public void missingStep(int stepIndex, String fullObjectName) {
		
	}

	@Override
	public void breakedOnObjectLookupError(String filename, int lineNumber,
			String objName, String errorMessage) {

	}

	@Override
	public void receivedVariables(String parentvar,
			Variable[] variables) {

	}

	@Override
	public void receivedVariables(Variable[] variables) {

	}

	@Override
	public void stepFinished(String filename, int lineNumber) {

	}

	@Override
	public void steppingInto() {

	}

	@Override
	public void steppingOver() {

	}

	@Override
	public void steppingReturn() {

	}

	@Override
	public void suspended(String filename, int lineNumber) {

	}

	@Override
	public void receivedFrameInfo(String lastfile, int lastlineno) {

	}

	@Override
	public void receivedEvaledExpression(String ans) {

	}

	@Override
	public void receivedLaunchApplicationResult(String ans) {

	}
	
}
