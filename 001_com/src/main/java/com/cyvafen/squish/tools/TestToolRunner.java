/*
 * Implements IToolRunner without starting a process. A caller presets the output, error text and
 * exit code, and optionally an exception, and execute and the getters hand them back. Arguments
 * and stdin passed through setArguments and setStdin are only stored, so getRealArgs and
 * getRealInput show what the calling code supplied.
 */
package com.cyvafen.squish.tools;

import com.cyvafen.squish.util.IToolRunner;
import com.cyvafen.squish.util.ProcessToolRunner.NonExecutableApplicationException;

import java.io.IOException;
import java.util.List;

public class TestToolRunner implements IToolRunner
{
    /**
     * Canned results returned unchanged by getStdout, getStderr, execute and getExitCode.
     */
    String testOutput;
    String testErrors;
    Integer testReturnValue;
    
    /**
     * Whatever setStdin and setArguments last received, kept for later inspection; null until set.
     */
    String realInput;
    List<String> realArgs;
    
    /**
     * When non-null, execute throws the stored exception instead of returning the exit code.
     */
    IOException ioeToThrowFromExecute;
    InterruptedException ieToThrowFromExecute;
    NonExecutableApplicationException neaeToThrowFromExecute;
    
    public void setIoeToThrowFromExecute (IOException ioeToThrowFromExecute) {
        this.ioeToThrowFromExecute = ioeToThrowFromExecute;
    }

    public void setIeToThrowFromExecute (InterruptedException ieToThrowFromExecute) {
        this.ieToThrowFromExecute = ieToThrowFromExecute;
    }

    public void setNeaeToThrowFromExecute (NonExecutableApplicationException neaeToThrowFromExecute) {
        this.neaeToThrowFromExecute = neaeToThrowFromExecute;
    }

    @Override
    public int execute (boolean killOnShutdown) throws IOException, 
                                                InterruptedException,
                                                NonExecutableApplicationException 
    {
        // Checked in a fixed order, so if several are set the IOException wins, then the
        // InterruptedException, then the non-executable one.
        if (ioeToThrowFromExecute != null) {                                                      
            throw ioeToThrowFromExecute;
        }
        if (ieToThrowFromExecute != null) {
            throw ieToThrowFromExecute;
        }
        if (neaeToThrowFromExecute != null) {
            throw neaeToThrowFromExecute;
        }
        // The boxed value is unboxed here and in getExitCode, so setTestReturnValue must have
        // received a non-null value; the no-argument constructor does not set one.
        return testReturnValue;     
    }

    public String getRealInput() {
        return realInput;
    }


    public List<String> getRealArgs() {
        return realArgs;
    }


    
    public void setTestOutput (String expectedOutput) {
        testOutput = expectedOutput;
    }

    public void setTestErrors (String expectedErrors) {
        testErrors = expectedErrors;
    }   

    public void setTestReturnValue (Integer expectedReturnValue) {
        testReturnValue = expectedReturnValue;
    }
    
    public TestToolRunner ()  {
    }
        
    public TestToolRunner (String output, int returnValue) {
        this.testOutput = output;
        this.testReturnValue = returnValue;
    }
    
    
    public void setStdin (String stdin) {
        realInput = stdin;
    }
    
    @Override
    public int execute () throws IOException,
                         InterruptedException,
                         NonExecutableApplicationException {
        return execute(true);
    }
    
    public void setArguments (List<String> args) {
        realArgs = args;
    }

    @Override
    public String getStdout () {
        return testOutput;
    }

    @Override
    public String getStderr () {
        return testErrors;
    }

    @Override
    public int getExitCode () {
        return testReturnValue;
    }


    @Override
    public boolean isRunning () {
        // start and destroy below have empty bodies, so this always reports false.
        return false;
    }

    @Override
    public void start () throws IOException,
                        NonExecutableApplicationException {
    }

    @Override
    public void destroy () {
    }
}
