/*
 * Wraps one template directory on disk. Its name is that directory's last path element, and
 * instantiate copies the whole tree, through the repository's recursive copy, into a directory
 * named by the test case id.
 */
package com.cyvafen.squish.internal.testcasetemplates;

import com.cyvafen.squish.model.templates.ITestCaseTemplate;

import java.io.File;
import java.io.IOException;

/**
 * A Test Case Template represented as a directory
 * 
 */
public class TestCaseTemplate implements ITestCaseTemplate {

	private final File fslocation;

	TestCaseTemplate(File fsloc) {
		this.fslocation = fsloc;
	}

	/**
	 * The id is used as a path, so a relative id resolves against the process working directory.
	 */
	public void instantiate(String testcaseid) throws IOException {
		TestCaseTemplateRepository.copy(this.getLocation(), new File(testcaseid));
	}

	public File getLocation() {
		return fslocation;
	}

	public String getName() {
		return fslocation.getName();
	}
}
