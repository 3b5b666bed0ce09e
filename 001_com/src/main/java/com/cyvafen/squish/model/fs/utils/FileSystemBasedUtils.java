package com.cyvafen.squish.model.fs.utils;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helper methods for naming and recognizing the files and directories of
 * test suites in the file system.
 * 
 */
public class FileSystemBasedUtils {
  public static final String TESTCONFIG_FILENAME = "config.xml";
  /**
   * It holds the same value as TESTSUITE_PREFIX.
   */
  public static final String SUITE_PREFIX = "suite_";
  public static final String VERIFICATIONPOINTS_FOLDERNAME = "verificationPoints";
  public static final String TESTDATA_FOLDERNAME = "testdata";
  public static final String SCRIPTFILES_FOLDERNAME = "scripts";
  public static final String GESTURES_FOLDERNAME = "gestures";
  public static final String SHARED_FOLDERNAME = "shared";
  public static final String TESTCASE_PREFIX = "tst_";
  public static final String TESTSUITE_PREFIX = "suite_";
  public static final String SUITE_CONF_FILENAME = "suite.conf";
  public static final String DEFAULT_OBJECTMAP_FILENAME = "objects.map";
  public static final String DEFAULT_ENVVARS_FILENAME = "envvars";

  /**
   * This field is not final, so it can be reassigned at run time.
   */
  public static String GESTURE_FILENAME_BASE = "Gesture";

  public static final String STEP_DEFINITION_DIRNAME = "steps";
  public static final String FEATURE_FILENAME_SUFFIX = "feature";
  private static final String GESTURE_FILENAME_SUFFIX = "gesture";

  /**
   * @param absFileName
   *          The absolute path of a file
   * @return True if the file is a feature file.
   */
  public static boolean isFeatureFile(final String absFileName) {
    final File f = new File(absFileName);
    // This is true only for an existing file; the suffix match is case sensitive.
    return f.exists() && f.getName().endsWith("." + FEATURE_FILENAME_SUFFIX);
  }

  public static boolean isTestCaseDirectory(String filename) {
    return isTestCaseDirectory(new File(filename));
  }

  public static boolean isTestCaseDirectory(File tcdir) {
    // The directory must exist, and only its last name component is checked for the prefix.
    return tcdir.exists() && tcdir.isDirectory() && tcdir.getName().startsWith(TESTCASE_PREFIX);
  }

  public static boolean isTestCaseDirectoryName(String dirname) {
    return dirname.startsWith(TESTCASE_PREFIX);
  }

  public static boolean isTestSuiteDirectory(File filename) {
    // A directory counts as a suite whenever it contains suite.conf; its name is not checked.
    return new File(filename, SUITE_CONF_FILENAME).exists();
  }

  public static String generateTestSuiteName(String name) {
    String nm = name;
    // An empty name, or one that already has the prefix, is returned unchanged.
    if (nm.startsWith(TESTSUITE_PREFIX) || nm.length() <= 0) {
      // do nothing
    } else {
      nm = TESTSUITE_PREFIX + name;
    }
    return nm;
  }

  public static String generateTestCaseName(String name) {
    String storagename = name;
    // The prefix is added first, then '#' is replaced, so "a#b" becomes "tst_a_b".
    if (!name.startsWith(TESTCASE_PREFIX)) {
      storagename = TESTCASE_PREFIX + name;
    }
    /*
     * Sanitize the name: replace any '#' character with '_'.
     */
    storagename = storagename.replace('#', '_');
    return storagename;
  }

  public static String generateTestScriptName(String name, IScriptLanguage lang) {
    final String filenameLowerCase = name.toLowerCase();

    // A name ending with a dot gets only the extension, e.g. "test." becomes "test.py"; the check
    // ignores case and does not look for a dot, so "testpy" stays unchanged.
    if (filenameLowerCase.endsWith(".")) {
      name = name + lang.getFileExtension();
    } else if (!filenameLowerCase.endsWith(lang.getFileExtension().toLowerCase())) {
      name = name + "." + lang.getFileExtension();
    }
    return name;
  }

  public static String generateFeatureFileName(String name) {
    final String filenameLowerCase = name.toLowerCase();
    final String extension = FEATURE_FILENAME_SUFFIX;

    // The same rule as for scripts: "a." becomes "a.feature", and a name already ending in
    // "feature", with or without a dot, is left as is.
    if (filenameLowerCase.endsWith(".")) {
      name = name + extension;
    } else if (!filenameLowerCase.endsWith(extension)) {
      name = name + "." + extension;
    }
    return name;
  }

  public static File testScriptTemplateLocation(IScriptLanguage lang) {
    final String relativefilename = String.format("scriptmodules/%s/bdt_driver_template.%s",
        lang.getName().toLowerCase(), lang.getFileExtension().toLowerCase());

    return new File(ToolsFactory.getSquishDirectory(), relativefilename);
  }

  /**
   * @param absFileName
   *          The absolute path of a file
   * @return True if the file is a code file of one of the supported scripting
   *         languages.
   */
  public static boolean isTestScriptFile(String absFileName) {
    for (IScriptLanguage lang : ScriptLanguagesFactory.getScriptingLanguages()) {
      // This suffix test is case sensitive and needs no dot, unlike the script name generator.
      if (new File(absFileName).getName().endsWith(lang.getFileExtension())) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param absFileName
   *          The absolute path of a file
   * @return True if the file is a test data file
   */
  public static boolean isTestDataFile(String absFileName) {
    final String lowerCase = new File(absFileName).getName().toLowerCase();
    return lowerCase.endsWith(".tsv") || lowerCase.endsWith(".csv") || lowerCase.endsWith(".xls");
  }

  public static boolean isVerificationPointFile(String absFileName) {
    File f = new File(absFileName);
    try {
      FileInputStream fis = new FileInputStream(f);
      // only the beginning of the file is checked for the root element
      byte[] b = new byte[128];

      try {
        fis.read(b);
      } finally {
        fis.close();
      }

      String buf = new String(b, "UTF-8");

      return buf.contains("<VerificationPoint");
    } catch (IOException e) {
    }

    return false;
  }

  public static boolean isGestureFile(String absFileName) {
    File f = new File(absFileName);
    return f.exists() && f.getName().endsWith("." + GESTURE_FILENAME_SUFFIX);
  }

  /**
   * Compares two file paths, either relative to the given directory path, or
   * absolute file paths.
   */
  private static boolean areFilePathsEqual(String settingsFileName, String baseLocation, String absFileName) {
    return absolutifyPathBasedOnSuite(new File(baseLocation), settingsFileName).equals(new File(absFileName));
  }

  public static boolean isObjectMapFile(ITestSuiteSettings settings, String suiteLocation, String absFileName) {
    return areFilePathsEqual(settings.getObjectMapFile(true), suiteLocation, absFileName);
  }

  public static boolean isEnvironmentVariablesFile(ITestSuiteSettings settings, String suiteLocation,
      String absFileName) {
    return areFilePathsEqual(settings.getEnvVarsFileName(true), suiteLocation, absFileName);
  }

  public static boolean isTestSuiteSettingsFile(String absFileName) {
    return new File(absFileName).getName().equals(SUITE_CONF_FILENAME);
  }

  public static String generateTestDataName(String name) {
    final String filenameLowerCase = name.toLowerCase();

    if (filenameLowerCase.endsWith(".tsv")) {
      // A ".tsv" or ".csv" extension in any case is rewritten in lower case, e.g. "Data.CSV"
      // becomes "Data.csv"; any other name gets ".tsv" appended.
      name = name.substring(0, name.lastIndexOf(".")) + ".tsv";
    }
    if (filenameLowerCase.endsWith(".csv")) {
      name = name.substring(0, name.lastIndexOf(".")) + ".csv";
    }
    if (!name.toLowerCase().endsWith(".tsv") && !name.toLowerCase().endsWith(".csv")) {
      name = name + ".tsv";
    }

    return name;
  }

  public static String generateGestureName(String name) {
    final String filenameLowerCase = name.toLowerCase();

    if (filenameLowerCase.endsWith(".gesture")) {
      // The stem is kept and the extension is normalized to lower case, e.g. "x.GESTURE" becomes
      // "x.gesture".
      name = name.substring(0, name.lastIndexOf('.')) + ".gesture";
    } else {
      name = name + ".gesture";
    }

    return name;
  }

  public static File getTestSuiteSettingsFile(String suitedir) {
    return new File(suitedir, SUITE_CONF_FILENAME);
  }

  /**
   * Returns an absolute path for the given filename: If {@code absOrRelativePath} represents
   * a relative file name, {@code suitePath} is used for resolving it.
   * Use this to resolve a filename that should be relative to this test suite.
   */
  public static File absolutifyPathBasedOnSuite(File suitePath, String absOrRelativePath)
  {
    File absPath = new File(absOrRelativePath);
    if (!absPath.isAbsolute()) {
      // Special case for windows: If we only find a path-separator (without drive letter),
      // combine it with the drive letter of the current suite

      if (Utils.getOS() == Utils.OS.Windows && absOrRelativePath.startsWith("\\")) {
        // A Windows path with a leading backslash and no drive takes the first two characters of
        // the suite path, e.g. "C:" with "\data\x.tsv" gives "C:\data\x.tsv".
        absPath = new File(suitePath.getAbsolutePath().substring(0, 2), absOrRelativePath);
      } else {
        absPath = new File(suitePath, absOrRelativePath);
      }
    }
    try {
      // Canonical form lets areFilePathsEqual compare paths that differ only in "..", "." or
      // links; if that fails, the uncanonical absolute path is kept.
      absPath = absPath.getCanonicalFile();
    } catch (IOException ioe) {
      // ignore
    }
    return absPath;
  }
}
