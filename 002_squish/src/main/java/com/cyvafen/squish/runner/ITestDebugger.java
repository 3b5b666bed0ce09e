package com.cyvafen.squish.runner;

import java.io.IOException;

/**
 * Debugger view of a running test; step and breakpoint calls throw IOException because they are
 * sent to the runner.
 */
public interface ITestDebugger extends ITestRunner {

	// Used by RunnerManager implementations
	public void addEventListener(ITestDebuggerEventListener listener);
	public void removeEventListener(ITestDebuggerEventListener listener);

	public void addTestRunnerExitListener(ITestRunnerExitListener listener);
	
	// Used by all components
	public void addBreakpoint(String file, int lineNumber) throws IOException;
	/**
	 * Must use the same file and line as the matching addBreakpoint.
	 */
	public void removeBreakpoint(String file, int lineNumber) throws IOException;
	
	public void setObjectNotFoundDebugging(boolean enable) throws IOException;
	
	public void setBreakOnMissingStep() throws IOException;
	
	public void stepInto() throws IOException;
	
	public void stepOver() throws IOException;
	
	public void stepReturn() throws IOException;
	/**
	 * Local state query, so unlike the step commands it throws nothing.
	 */
	public boolean isStepping();
	
	public void stop();
	
	public boolean isSuspended();

	/**
	 * Answers arrive through receivedVariables, not as a return value.
	 */
	public void getVariableBindings() throws IOException;
	public void getBacktrace() throws IOException;
	public void getVariableBindings(Variable parent) throws IOException;

	/**
	 * The result comes back via receivedEvaledExpression.
	 */
	public void evaluate(String expression) throws IOException;

	/**
	 * Tells the debugger to launch an application during test execution.
	 * @param application the name (and optionally the path) of the application to launch
	 * @param commandline the command line to launch the application with
	 */
	public void launchApplication(String application, String commandline) throws IOException;

	/**
	 * Used with {@link IRunnerManager#resumeTestExecution(ResumeTestExecutionMode)} to specify how resuming should work.
	 */
	public enum ResumeTestExecutionMode {
		/** Just continue as normal, ignoring any errors / breakpoints etc */
		PLAIN,

		/** Continue in retry mode. This will result on the test case failing in case the failed object cannot be found by the spy */
		ONF_RETRY,

		/** Continue but use current_from_active_window as mode for the object currently in use. */
		ONF_HANDLE_CURRENT_AS_ERROR,

		/** Continue but use from_active_window for all objects.  */
		ONF_HANDLE_ALL_AS_ERROR
	}

}
