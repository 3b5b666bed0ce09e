package com.cyvafen.squish.model.fs.utils;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.model.suitesettings.ToolkitWrappers;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class FileSystemBasedUtils {

	/** The name of a testcase config file, this file holds generic testcase options */
	public final static String TESTCONFIG_FILENAME = "config.xml";
	public final static String SUITE_PREFIX = "suite_";

	/** Name of subfolder in testcase containing  verification points */
	public final static String VERIFICATIONPOINTS_FOLDERNAME = "verificationPoints";

	/** Name of subfolder in testcase containing data */
	public final static String TESTDATA_FOLDERNAME = "testdata";

	/** Name of subfolder in testcase containing scripts */
	public final static String SCRIPTFILES_FOLDERNAME = "scripts";

	/** Name of subfolder in testcase containing gesture-files */
	public final static String GESTURES_FOLDERNAME = "gestures";

	/** Name of folder in squishdir */
	public final static String SHARED_FOLDERNAME = "shared";

	/** Prefix of all testcases (folders) */
	public final static String TESTCASE_PREFIX = "tst_";
	public final static String TESTSUITE_PREFIX = "suite_";
	public final static String SUITE_CONF_FILENAME = "suite.conf";

	/** The default name of the testsuites objectmap-file */
	public static final String DEFAULT_OBJECTMAP_FILENAME = "objects.map";

	/** The default name of the testsuites environment variables file */
	public static final String DEFAULT_ENVVARS_FILENAME = "envvars";

	/** The default base name of a gesture file */
	public static String GESTURE_FILENAME_BASE = "Gesture";

	private static final String GESTURE_FILENAME_SUFFIX = "gesture";

	/** Name of the folder for step definitions */
	public static final String STEP_DEFINITION_DIRNAME = "steps";

	/** Extension used by feature files */
	public final static String FEATURE_FILENAME_SUFFIX = "feature";



	/** Checks whether the filename given exists and ends with .feature (case sensitive);
	 * if the file is not found, return false
	 * @param absFileName a (possibly non-existing) filename
	 * @return true if absFileName points to an existing feature file
	 */
	public static boolean isFeatureFile(String absFileName) {
		File f = new File(absFileName);
		// Both the existence check and the extension match are required. The match is
		// case-sensitive, so "x.Feature" does not count.
		return f.exists() && f.getName().endsWith("." + FEATURE_FILENAME_SUFFIX);
	}


	public static boolean isTestCaseDirectory(String filename) {
		return isTestCaseDirectory(new File(filename));

	}

	/** Tells if the given file is a testcase or not, if we cant find it,
	 * e.g. if it doesnt exist, we return false */
	public static boolean isTestCaseDirectory(File tcdir) {
		// The directory name, not the full path, must start with "tst_", and the directory must
		// exist.
		return tcdir.exists() && tcdir.isDirectory()
				&& tcdir.getName().startsWith(FileSystemBasedUtils.TESTCASE_PREFIX);
	}

	/** Tells whether the last part of a given filename identifies a testcase
	 * directory name
	 */
	public static boolean isTestCaseDirectoryName(String dirname) {
		// Only the prefix is checked; the file system is not touched.
		return dirname.startsWith(TESTCASE_PREFIX);
	}

	/** Tells if the given directory is a test-suite or not */
	public static boolean isTestSuiteDirectory(File filename) {
		// Only the presence of suite.conf decides this. The directory name is not checked.
		return new File(filename, SUITE_CONF_FILENAME).exists();
	}


	public static String generateTestSuiteName(String name) {
		String nm = name;
		// An empty name stays empty instead of becoming just the prefix. A name that already
		// starts with "suite_" is returned unchanged.
		if (!nm.startsWith(SUITE_PREFIX) && nm.length() > 0) {
			nm = SUITE_PREFIX + name;
		}

		return nm;
	}

	public static String generateTestCaseName(String name) {
		String storagename = name;
		// The prefix check is case-sensitive, so "TST_x" becomes "tst_TST_x".
		if (!name.startsWith(TESTCASE_PREFIX))
			storagename = TESTCASE_PREFIX + name;
		// '#' is reserved for indicating (starting) global-line-number, so we replace it!
		storagename = storagename.replace('#', '_');
		return storagename;
	}

	public static String generateTestScriptName(String name, IScriptLanguage lang) {
		String filenameLowerCase = name.toLowerCase();
		// A name ending in "." only needs the bare extension. Otherwise the check is
		// case-insensitive, so "Test.PY" keeps its existing extension.
		if (filenameLowerCase.endsWith(".")) { //$NON-NLS-1$
			name += lang.getFileExtension();
		} else if (!filenameLowerCase.endsWith(lang.getFileExtension().toLowerCase())) {
			name += "."+lang.getFileExtension(); //$NON-NLS-1$
		}
		return name;
	}

	/** Appends the extension FileSystemBasedUtils.FEATURE_FILENAME_SUFFIX if name
	 * does not already end with it; a trailing "." only gets the extension appended.
	 * @param name the name for a feature file, with or without an extension
	 * @return name (guaranteed to end with FileSystemBasedUtils.FEATURE_FILENAME_SUFFIX)
	 */
	public static String generateFeatureFileName(String name) {
		String filenameLowerCase = name.toLowerCase();
		String extension = FEATURE_FILENAME_SUFFIX;
		if (filenameLowerCase.endsWith(".")) { //$NON-NLS-1$
			name += extension;
		} else if (!filenameLowerCase.endsWith(extension)) {
			name += "."+extension; //$NON-NLS-1$
		}
		return name;
	}

	/** Returns the File representing the template script file for the
	 * public/BDD API in the specified scripting language
	 * @param lang the scripting language
	 * @return the File for the template script file
	 */
	public static File testScriptTemplateLocation(IScriptLanguage lang) {
		String relativefilename = String.format("scriptmodules/%s/bdt_driver_template.%s", //$NON-NLS-1$
				lang.getName().toLowerCase(),
				lang.getFileExtension().toLowerCase());
		// The path is built relative to the Squish installation directory, using the lowercased
		// language name and extension.
		return new File (ToolsFactory.getSquishDirectory(), relativefilename);
	}

	/** Returns the File for the template script file for step implementation
	 * in the specified scripting language
	 * @param lang the scripting language
	 * @return the template script
	 */
	public static File bddStepImplementationTemplateLocation(IScriptLanguage lang) {
		String relativefilename = String.format("scriptmodules/%s/bdt_step_impl_template.%s", //$NON-NLS-1$
				lang.getName().toLowerCase(),
				lang.getFileExtension().toLowerCase());
		return new File (ToolsFactory.getSquishDirectory(), relativefilename);
	}

	/** Returns the File of the template script file to implement hooks in
	 * the specified scripting language using the supplied toolkit wrappers.
	 * Currently, toolkitWrappers can only contain no wrapper (to indicate
	 * native wrapper) or ToolkitWrapper.Web
	 * @param lang the scripting language to generate
	 * @param toolkitWrappers for which toolkitwrapper to generate the hooks
	 * @return the template file
	 */
	public static File bddHookImplementationTemplateLocation(IScriptLanguage lang,
			List<ToolkitWrappers> toolkitWrappers) {
		String basefilename = "bdt_hook_impl_template";
		// The "_web" variant is chosen whenever Web is present, no matter what else the list
		// holds. The assert only checks that Web is alone, and only when assertions are enabled.
		if ( toolkitWrappers.contains(ToolkitWrappers.Web)) {
			// Web is exclusive for BDD, so we only test for being contained
			assert toolkitWrappers.size() == 1;
			basefilename += "_web";
		}
		String relativefilename = String.format("scriptmodules/%s/%s.%s", //$NON-NLS-1$
				lang.getName().toLowerCase(), basefilename, lang.getFileExtension().toLowerCase());

		return new File (ToolsFactory.getSquishDirectory(), relativefilename);
	}


	/**
	 * Checks whether file is a testscript
	 * @param absFileName the file to check
	 * @return true iff absFileName points to a testscript file
	 */
	public static boolean isTestScriptFile(String absFileName) {
		// FIXME This method doesn't handle BDT
		for(IScriptLanguage lang : ScriptLanguagesFactory.getScriptingLanguages()) {
			// The extension match is case-sensitive and checks the file name only. The file does
			// not have to exist.
			if (new File(absFileName).getName().endsWith(lang.getFileExtension())) {
				return true;
			}
		}
		return false;
	}

	/** Predicate to check whether filename points to a file containing
	 * data suitable for data-driven testing, in detail this is any of
	 * csv, tsv, or xls
	 * @param absFileName an absolute filename
	 * @return true iff absFileName is the name of a file containing testdata
	 */
	public static boolean isTestDataFile(String absFileName) {
		String lowerCase = new File(absFileName).getName().toLowerCase();
		// The name is lowercased first, so "DATA.CSV" matches. The file does not have to exist.
		return (lowerCase.endsWith(".tsv") || lowerCase.endsWith(".csv") || lowerCase.endsWith(".xls"));
	}

	/** Predicate to check whether filename points to a file containing
	 * a verification point
	 * @param absFileName an absolute filename
	 * @return true iff absFileName is the name of a file containing a
	 * verification point
	 */
	public static boolean isVerificationPointFile(String absFileName) {
		File f = new File(absFileName);
		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] b = new byte[128];
			try {
				// A single read of at most 128 bytes is enough to look for the marker near the
				// start of the file. If the file is shorter, the rest of the buffer stays zero
				// bytes, which cannot match the marker.
				fis.read(b);
			} finally {
				fis.close();
			}
			// The marker is ASCII, so decoding as UTF-8 finds it even if the 128-byte cut splits a
			// multibyte character later in the buffer.
			String buf = new String(b, "UTF-8");
			// Yes, we only check the begin "<VerificationPoint" and not "<VerificationPoint>"
			return buf.contains("<VerificationPoint");
		} catch (IOException e) {
			// If the exception occurs (say, file not found), then this indicates that the file
			// likely isn't an verificationPoint file, so we return false
			return false;
		}
	}

	/** Returns whether absFileName is the name of a gesture file
	 * @param absFileName the file to check
	 * @return true if absFileName exists and ends with "." followed by GESTURE_FILENAME_SUFFIX
	 */
	public static boolean isGestureFile(String absFileName) {
		File f = new File(absFileName);
		return f.exists() && f.getName().endsWith("." + GESTURE_FILENAME_SUFFIX);
	}

	/** Checks whether settingsFileName absolutified with respect to baseLocation
	 * equals absFileName
	 * @param settingsFileName the entry in the settings, either an absolute path
	 * or a relative path that should be absolutified with respect to baseLocation
	 * @param baseLocation the directory from which settingsFileName is relative
	 * @param absFileName an absolute file path
	 * @return true iff absolutifying settingsFileName with respect to
	 * baseLocation equals absFileName
	 */
	private static boolean areFilePathsEqual(String settingsFileName, String baseLocation,
			String absFileName) {
		// Both sides become File objects so that File.equals does the comparison. The settings
		// entry is resolved against the suite directory and canonicalised, but absFileName is used
		// as given.
		return absolutifyPathBasedOnSuite(new File(baseLocation), settingsFileName).equals(new File(absFileName));
	}

	/** Checks whether absFileName equals the objectmap-file of this testsuite.
	 * while checking, it's taken into account that the one in settings
	 * could be relative.
	 * @param settings the settings of the testsuite
	 * @param suiteLocation the directory of the testsuite
	 * @param absFileName the absolute path to check
	 * @return true if absFileName is the objectmap-file of this testsuite
	 * @see ITestSuiteSettings#getObjectMapFile
	 */
	public static boolean isObjectMapFile(ITestSuiteSettings settings, String suiteLocation, String absFileName) {
		return areFilePathsEqual(settings.getObjectMapFile(true), suiteLocation, absFileName);
	}

	/** Checks whether absFileName equals the environment variable file of this testsuite.
	 * while checking, it's taken into account that the one in settings
	 * could be relative.
	 * @param settings the settings of the testsuite
	 * @param suiteLocation the directory of the testsuite
	 * @param absFileName the absolute path to check
	 * @return true if absFileName is the environment variable file of this testsuite
	 * @see ITestSuiteSettings#getEnvVarsFileName
	 */
	public static boolean isEnvironmentVariablesFile(ITestSuiteSettings settings, String suiteLocation, String absFileName) {
		return areFilePathsEqual(settings.getEnvVarsFileName(true), suiteLocation, absFileName);
	}

	/** Checks whether the file name of the given path is SUITE_CONF_FILENAME
	 * @param absFileName the path to check
	 * @return true iff absFileName points a test suite settings file
	 */
	public static boolean isTestSuiteSettingsFile(String absFileName) {
		return new File(absFileName).getName().equals(SUITE_CONF_FILENAME);
	}


	/** Method which generates a name which can be used for a testdatafile (or for an ITestData-object)
	 * If the name does not end with a file-extension fitting for testdatafiles, ".tsv" is appended.
	 * 	@param name the name of the testdatafile to generate
	 *	@return a filename which can be used as testdatafile-name */
	public static String generateTestDataName(String name) {
		String filenameLowerCase = name.toLowerCase();
		// A ".TSV" or ".CSV" ending has its extension rewritten in lower case. For example,
		// "data.CSV" becomes "data.csv". Any other name, such as "data.xls", gets ".tsv" appended.
		if (filenameLowerCase.endsWith(".tsv")) {
			name = name.substring(0, name.lastIndexOf("."))+".tsv";
		}
		if (filenameLowerCase.endsWith(".csv")) {
			name = name.substring(0, name.lastIndexOf("."))+".csv";
		}
		if (!name.toLowerCase().endsWith(".tsv") && !name.toLowerCase().endsWith(".csv"))
			name += ".tsv";
		return name;
	}

	/**
	 * Method which returns a usable filename (based on the given one) which can be used as name for a gesture-file
	 * @param name the initial name to base the gesture-name on
	 * @return a usable name for a gesture
	 */
	public static String generateGestureName(String name) {
		String filenameLowerCase = name.toLowerCase();
		// An existing extension is matched case-insensitively and rewritten in lower case. For
		// example, "g.GESTURE" becomes "g.gesture".
		if (filenameLowerCase.endsWith("." + GESTURE_FILENAME_SUFFIX)) {
			name = name.substring(0, name.lastIndexOf('.'))+"."+GESTURE_FILENAME_SUFFIX;
		} else {
			name += "."+GESTURE_FILENAME_SUFFIX;
		}
		return name;
	}


	/** Return the testsuite-settings file for the given testsuite-folder
	 * @return the settings-file belonging to the given suite
	 */
	public static File getTestSuiteSettingsFile(String suitedir) {
		return new File(suitedir, SUITE_CONF_FILENAME);
	}


	/** Utility-method to convert a relative path to an absolute path for a
	 * given testsuitefolder.
	 * @param suitePath the directory of the test suite the path is relative to
	 * @param absOrRelativePath the path to absolutify, it's either relative or absolute already
	 * @return the absolute path of the given path
	 */
	public static File absolutifyPathBasedOnSuite(File suitePath, String absOrRelativePath) {
		File absPath = new File(absOrRelativePath);
		if (!absPath.isAbsolute()) {
			// On Windows a path like "\dir\file" is not absolute because it has no drive letter.
			// The first two characters of the suite's absolute path, such as "C:", supply one. For
			// example, a suite at "C:\suites\s1" with "\shared\objects.map" gives
			// "C:\shared\objects.map".
			if (Utils.getOS() == Utils.OS.Windows && absOrRelativePath.startsWith("\\")) {
				// Windows path starting with dir separator without drive letter, we need to add the drive letter
				// E.g. c:\\suite_windows\\specialsharedstuff\\someformsobjectmap.map
				// We now assume that the suite and the path is on the same drive letter so we can pick the letter from the suite-path
				absPath = new File(suitePath.getAbsolutePath().substring(0,2), absOrRelativePath);
			} else {
				absPath = new File(suitePath, absOrRelativePath);
			}
		}
		try {
			// Canonicalising resolves "..", "." and symbolic links, so two spellings of the same
			// file compare equal in areFilePathsEqual. If it fails, the uncanonicalised absolute
			// path is returned.
			absPath = absPath.getCanonicalFile();
		} catch (IOException e) { /* canonical file may not exist */
		}
		return absPath;
	}
}
