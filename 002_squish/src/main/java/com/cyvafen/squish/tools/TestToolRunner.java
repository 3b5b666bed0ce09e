/*
 * Lets tests act as a process runner without starting any process: the exit code, stdout and
 * stderr it reports are whatever was set through the constructor or setters. Stdin and arguments
 * passed in are only recorded, so a test can read them back with getRealInput and getRealArgs. An
 * exception set beforehand is thrown from execute instead of returning a result.
 */
package com.cyvafen.squish.tools;

import com.cyvafen.squish.util.IToolRunner;
import com.cyvafen.squish.util.ProcessToolRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestToolRunner implements IToolRunner {
	String testOutput;
	String testErrors;
	Integer testReturnValue;

	String realInput;
	List<String> realArgs = new ArrayList<String>();

	/**
	 * execute checks this before the other exception field, so when both are set the IOException
	 * wins.
	 */
	IOException ioeToThrowFromExecute;
	ProcessToolRunner.NonExecutableApplicationException neaeToThrowFromExecute;

    public void setIoeToThrowFromExecute(IOException ioeToThrowFromExecute) {
        this.ioeToThrowFromExecute = ioeToThrowFromExecute;
    }

    public void setNeaeToThrowFromExecute(ProcessToolRunner.NonExecutableApplicationException neaeToThrowFromExecute) {
        this.neaeToThrowFromExecute = neaeToThrowFromExecute;
    }

    /**
     * The flag is ignored. Returning testReturnValue unboxes it, so if no return value was set
     * (for example after the no-arg constructor) this throws NullPointerException.
     */
    @Override
    public int execute(boolean killOnShutdown) throws IOException, ProcessToolRunner.NonExecutableApplicationException {
        
        //if there was an IOException set to be thrown, throw it:
        if(ioeToThrowFromExecute != null)
            throw ioeToThrowFromExecute;
        
        if(neaeToThrowFromExecute != null)
            throw neaeToThrowFromExecute;
        
        return testReturnValue;
    }

	public String getRealInput() {
		return realInput;
	}

	/**
	 * Returns the field itself, so later addArgument or setArguments calls show up in a list
	 * obtained earlier.
	 */
	public List<String> getRealArgs() {
		return realArgs;
	}

	/**
	 * 
	 * @param expectedOutput Specifies which output will be reported as stdout 
	 * of the process. 
	 */
	public void setTestOutput(String expectedOutput) {
		this.testOutput = expectedOutput;
	}

	/**
	 * 
	 * @param expectedErrors Specifies which output will be reported as stderr 
	 * of the process. 
	 */
	public void setTestErrors(String expectedErrors) {
		this.testErrors = expectedErrors;
	}

	/**
	 * 
	 * @param expectedReturnValue Specifies which return code will be returned if
	 * the process is executed.
	 */
	public void setTestReturnValue(Integer expectedReturnValue) {
		this.testReturnValue = expectedReturnValue;
	}

	public TestToolRunner() {
	}

	public TestToolRunner(String out, int rval) {
		this.testOutput = out;
		this.testReturnValue = rval;
	}


	@Override
	public void setStdin(String stdin) {
		this.realInput = stdin;
	}

	@Override
	public int execute() throws IOException, ProcessToolRunner.NonExecutableApplicationException {
		return execute(true);
	}

	@Override
	public void start() throws IOException, ProcessToolRunner.NonExecutableApplicationException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void addArgument(String argument) {
		realArgs.add(argument);		
	}

	@Override
	public void setArguments(List<String> args) {
		// Clearing first makes this replace rather than extend; addArgument("a") then
		// setArguments(["b"]) leaves ["b"].
		this.realArgs.clear();
		this.realArgs.addAll(args);		
	}

	@Override
	public String getStdout() {
		return testOutput;
	}

	@Override
	public String getStderr() {
		return testErrors;
	}

	@Override
	public int getExitCode() {
		// Unboxes like execute, so the return value must be set first.
		return testReturnValue;
	}

	@Override
	public boolean isRunning() {
		// start never launches anything, so this is always false.
		return false;
	}
}
