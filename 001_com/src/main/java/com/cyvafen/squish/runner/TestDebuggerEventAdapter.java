/*
 * Implements the ITestDebuggerEventListener callbacks as empty methods, so a listener can extend
 * this class and override only the debugger events it needs, such as breakpointHit or
 * stepFinished, while the other calls are ignored.
 */
package com.cyvafen.squish.runner;

public class TestDebuggerEventAdapter implements ITestDebuggerEventListener {

	@Override
	public void breakpointHit(String file, int lineNumber) {

	}

	@Override
	public void breakedOnObjectLookupError(String file, int lineNumber, String objectName, String errorMsg) {

	}

	/**
	 * Both receivedVariables overloads are no-ops here, so a subclass has to override whichever
	 * overload its events arrive through.
	 */
	@Override
	public void receivedVariables(String parentVariable, Variable[] variables) {

	}

	@Override
	public void receivedVariables(Variable[] variables) {

	}

	@Override
	public void resumed() {

	}

	@Override
	public void stepFinished(String scriptfile, int lineNumber) {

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
	public void suspended(String file, int lineNumber) {

	}

    @Override
    public void receivedFrameInfo(String file, int line) {
        
    }

    @Override
    public void receivedEvaledExpression(String ans) {
        
    }

}
