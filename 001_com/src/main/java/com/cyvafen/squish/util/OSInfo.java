package com.cyvafen.squish.util;

public class OSInfo {
	public enum OS {
		Unix, Windows, MacOS
	}

	public enum UnixFlavor {
		SunOS, AIX, Other
	}
	
	public static final String WIN_ENVVAR_USE_CRASH_MSGBOX = "SQUISH_DUMP_FILE_USE_MSGBOX";

	/**
	 * Checks the OS on which the tool is currently running.
	 * 
	 * @return Operating system: Windows, MacOS, else Unix for all other
	 *         systems.
	 */
	public static OS getOS() {
		// Any os.name that matches neither prefix, including Linux, is reported as Unix.
		if (System.getProperty("os.name").startsWith("Windows")) {
			return OS.Windows;
		} else if (System.getProperty("os.name").startsWith("Mac OS")) {
			return OS.MacOS;
		} else { // UNIX
			return OS.Unix;
		}
	}

	/**
	 * Checks the Unix flavor on which the tool is currently running.
	 * 
	 * @return SunOS for Solaris, AIX for AIX, else Other for other
	 *         systems.
	 */
	public static UnixFlavor getUnixFlavor() {
		// Meant for use after getOS() returned Unix; on other systems it yields Other.
		if (System.getProperty("os.name").startsWith("SunOS")) {
			return UnixFlavor.SunOS;
		} else if (System.getProperty("os.name").startsWith("AIX")) {
			return UnixFlavor.AIX;
		} else {
			return UnixFlavor.Other;
		}
	}
}
