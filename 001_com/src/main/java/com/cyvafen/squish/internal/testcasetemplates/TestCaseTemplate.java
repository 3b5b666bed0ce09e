/*
 * Names a template directory by its last path element and instantiates it by recursively copying
 * that directory to a new path built from the given test case id.
 */
package com.cyvafen.squish.internal.testcasetemplates;

import com.cyvafen.squish.model.templates.ITestCaseTemplate;

import java.io.File;
import java.io.IOException;

public class TestCaseTemplate implements ITestCaseTemplate {
	private final File fslocation;

	TestCaseTemplate(final File fsloc) {
		fslocation = fsloc;
	}

	@Override
	public void instantiate(final String testcaseid) throws IOException {
		TestCaseTemplateRepository.copy(getLocation(), new File(testcaseid));
	}

	@Override
	public File getLocation() {
		return fslocation;
	}

	@Override
	public String getName() {
		return fslocation.getName();
	}
}
