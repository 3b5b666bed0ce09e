/*
 * Wraps a started java.lang.Process together with the command it was started with, adding pid
 * lookup, timed waits and staged termination. createProcess builds the wrapper from a
 * ProcessBuilder and can register a shutdown hook that destroys the process when the JVM exits.
 * destroy first asks the ProcessComm tool to terminate the process by pid when the tool exists and
 * a pid is known. It falls back to Process.destroy if the process is still alive after two
 * seconds. Liveness throughout is judged by isRunning, which probes exitValue.
 */
package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SystemProcess
{
  Process realProcess;
  List<String> arguments;

  public SystemProcess(Process p, List<String> arguments)
  {
    realProcess = p;
    this.arguments = arguments;
  }

  public List<String> getArguments()
  {
    return arguments;
  }

  public Process getRealProcess()
  {
    return realProcess;
  }

  public Long getPid()
  {
      // use pid() if available here, otherwise fall back to native code
      try {
          // Process.pid() is looked up reflectively so the code also runs on runtimes without it;
          // NoSuchMethodException or a failed invocation leads to the field-based fallback.
          Method m = Process.class.getMethod("pid");
          if (m != null) {
              try {
                  return (Long) m.invoke(realProcess);
              } catch (UnsupportedOperationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                  Logging.logException("Cannot obtain pid via pid() member function, will resort to native code which may generate warnings", e);
              }
          }
      } catch (NoSuchMethodException e) {
      }
      // Boxes the fallback result, which is -1 when no pid could be read.
      return new Long(getPidInternal());
  }

  /**
   * @return -1 on error; process id otherwise
   */
  private long getPidInternal()
  {
      String className = realProcess.getClass().getName();
      boolean isWindows = OSInfo.getOS() == OSInfo.OS.Windows;
      // On Windows the process object holds a native handle rather than a pid, so the handle field
      // is read and passed to Kernel32 GetProcessId.
      if (className.equals("java.lang.Win32Process") ||
          (className.equals("java.lang.ProcessImpl") && isWindows)) {
          try {
              Field f = realProcess.getClass().getDeclaredField("handle");
              f.setAccessible(true);
              long handleValue = f.getLong(realProcess);
              Kernel32 kernel = Kernel32.INSTANCE;
              WinNT.HANDLE handle = new WinNT.HANDLE(Pointer.createConstant(handleValue));
              return kernel.GetProcessId(handle);
          } catch (Throwable e) {
              Logging.logException("Failed to get pid through handle of the process", e);
          }
      } else {
          try {
              // Elsewhere the implementation class is expected to keep the pid in a private int
              // field named pid.
              Field f = realProcess.getClass().getDeclaredField("pid");
              f.setAccessible(true);
              return f.getInt(realProcess);
          } catch (Throwable e) {
              Logging.logException("Failed to get pid property from process", e);
          }
      }
      return -1;
  }

  public void destroy()
  {
      // Once the process has exited nothing is done, so repeated calls return at once.
      if (!isRunning())
          return; // multiple calls to destroy

      boolean useProcessComm = false;
      try {
          String processComm = SquishDirectoryUtils.getSquishToolPath(SquishDirectoryUtils.SquishTool.ProcessComm);
          useProcessComm = new File(processComm).exists();
      } catch (FileNotFoundException e) {
          Logging.logException(e);
      }
      // The pid is looked up only when ProcessComm is present; otherwise -1 marks it as unknown.
      Long pid = (useProcessComm) ? getPid() : -1;
      Logging.log().fine("Terminating process ['" + StringUtils.join(arguments, "' '") + "']" +  " with pid: " + pid);
      // if the processcomm tool exists, send termination request via processcomm
      // don't send process comm with -1 pid
      if (useProcessComm && pid != -1) {
          List<String> args = new LinkedList<String>();
          args.add("terminate");
          SquishDirectoryUtils.runProcessComm(pid.toString(), args);
          try {
              // Gives the tool two seconds; on timeout control falls through to the plain Java
              // destroy below.
              waitFor(2000);
              return; // successfully  destroyed
          } catch (TimeoutException e) {}
      } else if (useProcessComm && pid == -1) {
          Logging.log().fine("Not sending processcom an invalid pid, fallinb back to Java destroy");
      }
      // if that didn't work or the pid was invalid,
      // go through realProcess on any platform
      if (isRunning()) {
          realProcess.destroy();
          try {
              waitFor(2000);
          } catch (TimeoutException e) {
          }
      }
  }

  /**
   * Closes the stdin stream of the process and logs any error
   * except "Stream closed", which is quite harmless.
   */
  public void closeOutputStreamQuietly()
  {
      try {
          realProcess.getOutputStream().close();
      } catch (IOException e) {
          // don't log the harmless "Stream closed" error
          if (e.getMessage().indexOf("Stream closed") == -1)
              Logging.logException(e);
      }
  }
  
  public int exitValue()
  {
      return realProcess.exitValue();
  }

  public InputStream getErrorStream()
  {
      return realProcess.getErrorStream();
  }
  
  public InputStream getInputStream()
  {
      return realProcess.getInputStream();
  }

  public OutputStream getOutputStream()
  {
      return realProcess.getOutputStream();
  }
  
  
  public boolean isRunning()
  {
      // Process.exitValue throws IllegalThreadStateException while the process has not exited,
      // which serves as the running test.
      try {
          exitValue();
          return false;
      } catch (IllegalThreadStateException e) {
          return true;
      }
  }

  /**
   * @param timeoutmillis The time in milliseconds to wait for the process or 0 for infinite
   * @return exit value of the process
   * @throws TimeoutException Did not exit in the specified time
   */

  public int waitFor(int timeoutmillis) throws TimeoutException
  {
      // An InterruptedException is swallowed and the outer loop restarts, so a timed wait then
      // begins again with a fresh full deadline.
      while (isRunning()) {
          try {
              if (timeoutmillis == 0) {
                  waitFor();
              } else {
                  // Polls every 50 ms until the deadline passes or the process ends; with 2000
                  // this is at most about 40 polls.
                  long time = System.currentTimeMillis();
                  while (System.currentTimeMillis() < (time + timeoutmillis) && isRunning()) {
                      Thread.sleep(50);
                  }
                  if (isRunning())
                      throw new TimeoutException("Process still running");
              }
          } catch (InterruptedException e) {}
      }
      return exitValue();
  }

  public int waitFor() throws InterruptedException
  {
      return realProcess.waitFor();
  }
  
  @Override
  public String toString()
  {
    return realProcess.toString();
  }
  
  public static SystemProcess createProcess(ProcessBuilder pb, boolean addProcessKiller) throws IOException
  {
      // The command list is copied, so later changes to the builder do not alter the recorded
      // arguments.
      SystemProcess sp = new SystemProcess(pb.start(), new ArrayList<String>(pb.command()));
      if (addProcessKiller)
          Runtime.getRuntime().addShutdownHook(new ProcessKiller(sp));
      return sp;
  }

  /**
   * Shutdown hook that destroys its process when the JVM exits; a daemon watcher thread
   * unregisters the hook once the process ends on its own, so exited processes do not keep hooks
   * registered.
   */
  private static class ProcessKiller extends Thread {
      SystemProcess proc;
      Thread procExitWatcher;
      
      public ProcessKiller(SystemProcess proc) {
          super();
          this.proc = proc;
          procExitWatcher = new Thread(new Runnable() {
                  @Override
                  public void run() {
                      while (true) {
                          try {
                              ProcessKiller.this.proc.waitFor();
                              try {
                                  // removeShutdownHook throws IllegalStateException once shutdown
                                  // has begun, at which point the hook runs anyway.
                                  Runtime.getRuntime().removeShutdownHook(ProcessKiller.this);
                              } catch (IllegalStateException e) {
                                  // ignore, shutdown is already in progress
                              }
                              break;
                          } catch (InterruptedException e) {
                              // ignore, retry
                          }
                      }
                  }
              },
              /* display pid if available */ "Process Exit watcher for shutdown hook removal for pid: " + proc.getPid());
          // Daemon status keeps this watcher from holding the JVM open.
          procExitWatcher.setDaemon(true);
          procExitWatcher.start();
      }

      @Override
      public void run()
      {
          proc.destroy();
      }
  }
}
