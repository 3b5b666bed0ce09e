/*
 * Contract for a tool runner: setArguments and setStdin supply input, the execute overloads return
 * an exit code, start, isRunning and destroy control a run, and getStdout, getStderr and
 * getExitCode report results.
 */
package com.cyvafen.squish.util;

import com.cyvafen.squish.util.ProcessToolRunner.NonExecutableApplicationException;

import java.io.IOException;
import java.util.List;

public interface IToolRunner
{
    void setArguments (List< String > args);
    int execute (boolean willNeedToTerminate) throws IOException, InterruptedException, NonExecutableApplicationException;
    int execute () throws IOException, InterruptedException, NonExecutableApplicationException;
    String getStdout ();
    String getStderr ();
    void setStdin (String stdin);
    void start () throws IOException, NonExecutableApplicationException;
    boolean isRunning ();
    int getExitCode ();
    void destroy ();
}
