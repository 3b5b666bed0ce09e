package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SystemProcess {
	
	Process realProcess;
	List<String> arguments;
	
	public SystemProcess(Process p, List<String> arguments) {
		this.realProcess = p;
		this.arguments = arguments;
	}
	
	public List<String> getArguments() {
		return this.arguments;
	}
	
	public Process getRealProcess() {
		return this.realProcess;
	}
	
	public Long getPid() {
		// use pid() if available here, otherwise fall back to native code
		try {
			Method m = Process.class.getMethod("pid"); //$NON-NLS-1$
			try {
				return (Long) m.invoke(realProcess);
			} catch (UnsupportedOperationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Logging.logException("Cannot obtain pid via pid() member function, will resort to native code which may generate warnings", e); //$NON-NLS-1$
			}
		} catch (NoSuchMethodException e) {
		}
		return Long.valueOf(getPidInternal());
	}
	
	private long getPidInternal() {
		// The pid is read by reflection from JDK-internal classes; any other Process class, or a
		// refused setAccessible, gives -1.
		if (realProcess.getClass().getName().equals("java.lang.UNIXProcess")) { //$NON-NLS-1$
			// on a UNIX system, the real process is from the class
			// java.lang.UNIXProcess and it has got a field "pid" storing the pid.
			try {
				Field f = realProcess.getClass().getDeclaredField("pid"); //$NON-NLS-1$
				f.setAccessible(true);
				return f.getInt(realProcess);
			} catch (Throwable e) {
				return -1;
			} 
		} else if (realProcess.getClass().getName().equals("java.lang.Win32Process") || //$NON-NLS-1$
					realProcess.getClass().getName().equals("java.lang.ProcessImpl")) { //$NON-NLS-1$
			
			try {
				//Windows implementation
				Field f = realProcess.getClass().getDeclaredField("handle"); //$NON-NLS-1$
				f.setAccessible(true);
				long handl = f.getLong(realProcess);
				Kernel32 kernel = Kernel32.INSTANCE;
				// The Windows field holds a process handle, not a pid, so the id is looked up
				// through Kernel32.
				WinNT.HANDLE handle = new WinNT.HANDLE(Pointer.createConstant(handl));
				return kernel.GetProcessId(handle);
			} catch (Throwable e) {
				return -1;
			}
		}
		return -1;
	}
	
	/** Terminates the process using processcomm if available, otherwise calls {@link Process#destroy()} on the underlying process */
	public void destroy() {
		String processcomm = Utils.getSquishBinaryPath("processcomm"); //$NON-NLS-1$
		boolean useProcesscomm = new File(processcomm).exists();
		Long pid = -1L;
		if(useProcesscomm) pid = this.getPid();
		// Falls back to Process.destroy when processcomm is absent or the pid is unknown (-1).
		if(useProcesscomm && pid != -1 ) {
			List<String> args = new LinkedList<String>();
			args.add("terminate"); //$NON-NLS-1$
			Utils.runProcessComm(pid.toString(), args);
		}else {
			realProcess.destroy();
		}
	}
	
	public int exitValue() {
		return realProcess.exitValue();
	}	

	public InputStream getErrorStream() {
		return realProcess.getErrorStream();
	}	
	
	public InputStream getInputStream() {
		return realProcess.getInputStream();
	}	
	
	public OutputStream getOutputStream() {
		return realProcess.getOutputStream();
	}	
	
	
	// calls realProcess.exitValue() to see if process is running. Returns true if it is still running.
	public boolean isRunning() {
		try {
			exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}
		
	public int waitFor(int timeoutmillis) throws InterruptedException, TimeoutException {
		// A timeout of 0 blocks without limit instead of returning at once.
		if (timeoutmillis == 0)
			return waitFor();
		long time = System.currentTimeMillis();
		// Polls every 50 ms, so the actual wait can exceed the timeout by up to one poll interval.
		while (System.currentTimeMillis() < time + timeoutmillis && isRunning()) 
			Thread.sleep(50);
		if (isRunning())
			throw new TimeoutException("Process still running"); //$NON-NLS-1$
		return exitValue();
	}
	
	public int waitFor() throws InterruptedException {
		return realProcess.waitFor();
	}	
	
	@Override
	/** Return the results of {@link Process#toString()} from the underlying process object
	 * @see Object#toString()
	 */
	public String toString() {
		return realProcess.toString();
	}
}
