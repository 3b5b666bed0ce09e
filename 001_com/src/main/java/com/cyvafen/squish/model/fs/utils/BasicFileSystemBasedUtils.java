/*
 * Static helpers that recognize suite and test case directories on disk, and normalize names by
 * adding the matching prefix.
 */
package com.cyvafen.squish.model.fs.utils;

import java.io.File;

/**
 * This class includes some basic utils for file system based test suites and test cases.
 */
public class BasicFileSystemBasedUtils {
	public static final String SUITE_CONF_FILENAME = "suite.conf";
	public static final String TESTCASE_PREFIX = "tst_";
	public static final String SUITE_PREFIX = "suite_";

	public static boolean isTestSuiteDirectory(File filename) {
		// A directory counts as a suite only if a suite.conf entry exists inside it.
		return new File(filename, SUITE_CONF_FILENAME).exists();
	}

	public static String generateTestCaseName(String name) {
		String storagename = name;
		if (!name.startsWith(TESTCASE_PREFIX))
			storagename = TESTCASE_PREFIX + name;
		// This runs after prefixing, so "a#b" becomes "tst_a_b".
		storagename = storagename.replace('#', '_');
		
		return storagename;
	}

	public static boolean isTestCaseDirectory(File tcdir) {
		return tcdir.exists() && tcdir.isDirectory() && tcdir.getName().startsWith(TESTCASE_PREFIX);
	}

	public static String generateTestSuiteName(String name) {
		String nm = name;
		// An empty name stays empty instead of becoming the bare prefix, while "x" becomes
		// "suite_x".
		if (! nm.startsWith(SUITE_PREFIX) && nm.length() > 0){
			nm = SUITE_PREFIX + name;
		}
		return nm;
	}

}
