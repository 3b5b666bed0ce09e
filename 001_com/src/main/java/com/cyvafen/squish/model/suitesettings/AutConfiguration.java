/*
 * Reads and writes the application-under-test entries of a suite's SuiteConfSettings, mapping
 * typed getters and setters onto the keys AUT, CLASS, CLASSPATH, LAUNCHER, LAUNCHER_ARGUMENTS,
 * WRAPPERS, HOOK_SUB_PROCESSES and CWD. The AUT entry serves several views: a plain program with
 * arguments, a Java Web Start URI when LAUNCHER is javaws, and an Android package/activity pair
 * split at the first slash. Setters keep these views apart by unsetting the competing keys.
 * Several of them branch on the toolkit wrappers derived from WRAPPERS, so their effect depends on
 * WRAPPERS at call time. Missing keys read back as empty values rather than exceptions.
 */
package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.internal.suitesettings.SuiteConfSettings;
import com.cyvafen.squish.util.NoSuchKeyException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class AutConfiguration implements IAutConfiguration {

	private final SuiteConfSettings settings;

	/**
	 * Stored under LAUNCHER when AUT holds a Java Web Start URI; getAUT then reports no program
	 * and getJavaWebStartUri reports the URI.
	 */
	public static final String JAVAWS_LAUNCHER = "javaws"; //$NON-NLS-1$

	/**
	 * Stored under LAUNCHER by setAUT whenever the iOS wrapper is configured.
	 */
	public static final String IPHONE_LAUNCHER = "iphonelauncher";
	
	public AutConfiguration(SuiteConfSettings settings) {
		this.settings = settings;
	}

	/**
	 * Returns the first element of the AUT list, the program or URI without arguments; a missing
	 * key or an empty list gives an empty string.
	 */
	private String getInternalAUT(boolean expand) {
		try {
			List<String> cmdLine = settings.getListEntry("AUT", expand);
			if (cmdLine.size() > 0)
				return cmdLine.get(0);
		} catch (NoSuchKeyException nske) {
		}
		return new String();
	}
	
	/**
	 * Hides the AUT value while LAUNCHER is javaws, because AUT then holds a Web Start URI rather
	 * than a program; a missing LAUNCHER falls through to the plain lookup.
	 */
	public String getAUT(boolean expand) {
		try {
			String launcher = settings.getEntry("LAUNCHER");
			if (JAVAWS_LAUNCHER.equals(launcher)) {
				return "";
			}
		} catch (NoSuchKeyException e) {
			;
		}
		return getInternalAUT(expand);
	}

	/**
	 * A path containing a space is wrapped in double quotes, so C:\My App\a.exe is stored as
	 * "C:\My App\a.exe"; other values are stored as given.
	 */
	public void setAUT(String aut) {
		String newAut;
		if (aut.indexOf(' ') > -1) {
			newAut = '"' + aut + '"'; // FIXME escape the string?
		} else {
			newAut = aut;
		}
		List<String> cmdLine;
		try {
			cmdLine = settings.getListEntry("AUT");
		} catch (Exception e) {
			cmdLine = new ArrayList<String>();
		}

		if (cmdLine.size() == 0) {
			cmdLine.add(newAut);
		} else {
			cmdLine.set(0, newAut);
		}
		// The launcher follows the wrappers: iOS selects the iPhone launcher, otherwise LAUNCHER
		// is cleared, which also drops any javaws setting.
		settings.setEntry("AUT", newAut);
		if (getToolkitWrappers().contains(ToolkitWrappers.iOS)) {
			settings.setEntry("LAUNCHER", IPHONE_LAUNCHER);
		} else {
			settings.unsetEntry("LAUNCHER");
		}

		// Checked after the iOS branch, so with both wrappers LAUNCHER ends up unset; a Java AUT
		// also discards a stored main class.
		if (getToolkitWrappers().contains(ToolkitWrappers.Java)) {
			settings.unsetEntry("CLASS");
			settings.unsetEntry("LAUNCHER");
		}
	}

	/**
	 * Arguments are everything after the first element of CLASS when that key exists, otherwise
	 * everything after the first element of AUT; with neither key the result is an empty list. For
	 * CLASS = [Main, -v] the result is [-v].
	 */
	public List<String> getAUTArguments(boolean expand) {
		List<String> l;
		try {
			l = settings.getListEntry("CLASS", expand);
			if (l.size() > 0)
				l.remove(0);
		} catch (NoSuchKeyException nske) {
			try {
				l = settings.getListEntry("AUT", expand);
				if (l.size() > 0)
					l.remove(0);
			} catch (NoSuchKeyException e) {
				return new Vector<String>();
			}
		}
		return l;
	}

	/**
	 * Rewrites whichever entry holds the command line and keeps its head. With main class Main and
	 * arguments [-v], CLASS becomes [Main, -v]; without a main class, AUT becomes [program, -v].
	 * The head is read unexpanded so stored placeholders survive.
	 */
	public void setAUTArguments(List<String> arguments) {
		List<String> l = new LinkedList<String>();
		String mainclass = getJavaMainClass(false);
		if (mainclass.length() > 0) {
			l.add(mainclass);
			l.addAll(arguments);
			settings.setListEntry("CLASS", l);
		} else {
			l.add(getInternalAUT(false));
			l.addAll(arguments);
			settings.setListEntry("AUT", l);
		}
	}

	/**
	 * Returns the first element of CLASS, or an empty string when the key is missing or empty;
	 * setAUTArguments uses a non-empty result to choose CLASS over AUT.
	 */
	public String getJavaMainClass(boolean expand) {
    	try {
    	    List<String> s = settings.getListEntry("CLASS", expand);
    	    if (s.size() <= 0)
    	    	return "";
    	    return s.get(0);
    	} catch (NoSuchKeyException nske) {
    	    return "";
    	}
	}

	public void setJavaMainClass(String javaMainClass) {
		List<String> cmdLine;
		try {
			cmdLine = settings.getListEntry("CLASS");
		} catch (Exception e) {
			cmdLine = new ArrayList<String>();
		}

		if (cmdLine.size() == 0) {
			cmdLine.add(javaMainClass);
		} else {
			cmdLine.set(0, javaMainClass);
		}
		// Storing a main class removes AUT and LAUNCHER, so the AUT is then identified by class
		// name and any program or Web Start URI is dropped.
		settings.setEntry("CLASS", javaMainClass);
		settings.unsetEntry("AUT");
		settings.unsetEntry("LAUNCHER");
	}

	/**
	 * A missing CLASSPATH reads as an empty string.
	 */
	public String getJavaClassPath(boolean expand) {
		try {
			return settings.getEntry("CLASSPATH", expand);
		} catch (NoSuchKeyException nske) {
			return new String();
		}
	}

	public void setJavaClassPath(String javaClassPath) {
		List<String> cmdLine;
		try {
			cmdLine = settings.getListEntry("CLASSPATH");
		} catch (Exception e) {
			cmdLine = new ArrayList<String>();
		}

		if (cmdLine.size() == 0) {
			cmdLine.add(javaClassPath);
		} else {
			cmdLine.set(0, javaClassPath);
		}
		settings.setEntry("CLASSPATH", javaClassPath);
	}

	/**
	 * Reports the URI only when the Java wrapper is configured and LAUNCHER is javaws; any other
	 * state, including a missing LAUNCHER, gives an empty string.
	 */
	public String getJavaWebStartUri(boolean expand) {
		if (!getToolkitWrappers().contains(ToolkitWrappers.Java)) {
			return "";
		}
		try {
			String launcher = settings.getEntry("LAUNCHER");
			if (!JAVAWS_LAUNCHER.equals(launcher)) {
				return "";
			}
			return getInternalAUT(false);
		} catch (NoSuchKeyException e) {
			return "";
		}
	}

	/**
	 * Does nothing unless the Java wrapper is configured; otherwise the URI replaces AUT, LAUNCHER
	 * becomes javaws, and any main class is removed.
	 */
	public void setJavaWebStartUri(String uri) {
		if (!getToolkitWrappers().contains(ToolkitWrappers.Java)) {
			return;
		}
		settings.setEntry("AUT", uri);
		settings.setEntry("LAUNCHER", JAVAWS_LAUNCHER);
		settings.unsetEntry("CLASS");
	}
	
	public String getLauncherArguments() {
		try {
			return settings.getEntry("LAUNCHER_ARGUMENTS");
		} catch (NoSuchKeyException e) {
			return "";
		}
	}
	
	public void setLauncherArguments(String arguments) {
		settings.setEntry("LAUNCHER_ARGUMENTS", arguments);
	}
	
	/**
	 * The package is the AUT text before the first slash, or all of it when there is none:
	 * com.example/.Main gives com.example.
	 */
	public String getAndroidPackage(boolean expand) {
		String autField = getInternalAUT(expand);
		int sep = autField.indexOf('/');
		if (sep >= 0)
			return autField.substring(0, sep);
		return autField;
	}

	/**
	 * Keeps the current activity: with AUT com.old/.Main, setting com.new stores com.new/.Main; an
	 * empty package or an empty activity stores the package alone.
	 */
	public void setAndroidPackage(String packageName) {
		String currentActivity = getAndroidActivity(false);
		String newAutField;
		if ("".equals(currentActivity) || "".equals(packageName))
			newAutField = packageName; // empty activity behaves as if there was
										// no activity at all
		else
			newAutField = packageName + "/" + currentActivity;
		settings.setEntry("AUT", newAutField);
	}

	/**
	 * The activity is the text after the first slash, but only when that slash is not the first
	 * character: com.example/.Main gives .Main, and com.example gives an empty string.
	 */
	public String getAndroidActivity(boolean expand) {
		String autField = getInternalAUT(expand);
		int sep = autField.indexOf('/');
		if (sep > 0)
			return autField.substring(sep + 1);
		return "";
	}

	/**
	 * Keeps the current package and replaces only the activity; an empty activity stores the bare
	 * package.
	 */
	public void setAndroidActivity(String activity) {
		String currentPackage = getAndroidPackage(false);
		String newAutField;
		if ("".equals(activity))
			newAutField = currentPackage;
		else
			newAutField = currentPackage + "/" + activity;
		settings.setEntry("AUT", newAutField);
	}

	/**
	 * Maps the normalized WRAPPERS names to enum values by their exact toString form. The set
	 * drops duplicates and names with no matching constant, and the returned order follows HashSet
	 * iteration.
	 */
	public List<ToolkitWrappers> getToolkitWrappers() {
		List<String> testsuiteWrappers = getNormalizedWrappersEntry();
		Set<ToolkitWrappers> w = new HashSet<ToolkitWrappers>();
		for (ToolkitWrappers toolkitWrapper : ToolkitWrappers.values()) {
			if (testsuiteWrappers.contains(toolkitWrapper.toString())) {
				w.add(toolkitWrapper);
			}
		}
		return new ArrayList<ToolkitWrappers>(w);
	}

	/**
	 * Rewrites SWT and AWT to Java in the list returned by settings; a missing WRAPPERS key gives
	 * an empty list.
	 */
	private List<String> getNormalizedWrappersEntry() {
		List<String> testsuiteWrappers;
		try {
			testsuiteWrappers = settings.getListEntry("WRAPPERS");
		} catch (NoSuchKeyException e) {
			return new ArrayList<String>();
		}

		// SWT and AWT are both reported as the Java wrapper
		for (int i = 0; i < testsuiteWrappers.size(); ++i) {
			if (testsuiteWrappers.get(i).equals("SWT")
					|| testsuiteWrappers.get(i).equals("AWT")) {
				testsuiteWrappers.set(i, ToolkitWrappers.Java.toString());
			}
		}
		return testsuiteWrappers;
	}

	/**
	 * Returns the wrapper names that valueOf does not recognise, in stored order and with
	 * duplicates kept. The match is case-sensitive, and SWT and AWT never appear because they were
	 * normalized to Java.
	 */
	public List<String> getAdditionalWrappers() {
		List<String> testsuiteWrappers = getNormalizedWrappersEntry();
		List<String> w = new ArrayList<String>();
		for (String testsuiteWrapper : testsuiteWrappers) {
			try {
				ToolkitWrappers.valueOf(testsuiteWrapper);
				// Is known ToolkitWrapper so ignore
			} catch (IllegalArgumentException e) {
				w.add(testsuiteWrapper);
			}
		}
		return w;
	}

	/**
	 * Returns WRAPPERS as stored, without the SWT/AWT normalization.
	 */
	public List<String> getWrappers() {
		try {
			return settings.getListEntry("WRAPPERS");
		} catch (NoSuchKeyException nske) {
			return new Vector<String>();
		}
	}

	public void setWrappers(List<String> wrappers) {
		settings.setListEntry("WRAPPERS", wrappers);
	}

	/**
	 * Accepts exactly true, on or yes, or any integer other than zero: 1 and -2 give true, while
	 * 0, false, True or a missing key give false.
	 */
	public boolean getHookIntoSubProcesses() {
		String s;
		try {
			s = settings.getEntry("HOOK_SUB_PROCESSES");
			if (s.equals("true") || s.equals("on") || s.equals("yes"))
				return true;
		} catch (NoSuchKeyException nske) {
			return false;
		}
		try {
			int i = Integer.parseInt(s);
			return (i != 0);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void setHookIntoSubProcesses(boolean hookIntoSubProcesses) {
		if (hookIntoSubProcesses)
			settings.setEntry("HOOK_SUB_PROCESSES", "true");
		else
			settings.setEntry("HOOK_SUB_PROCESSES", "false");
	}

	/**
	 * Falls back to the AUT_DIRECTORY placeholder when no CWD is stored.
	 */
	public String getWorkingDirectory(boolean expand) {
		try {
			return settings.getEntry("CWD", expand);
		} catch (NoSuchKeyException nske) {
			return ITestSuiteSettings.AUT_DIRECTORY;
		}
	}

	public void setWorkingDirectory(String dir) {
		settings.setEntry("CWD", dir);
	}

}
