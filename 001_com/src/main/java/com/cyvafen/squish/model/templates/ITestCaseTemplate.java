package com.cyvafen.squish.model.templates;

import java.io.File;
import java.io.IOException;

/**
 * A test case template: a test case kept under a name, from which new test cases are made.
 */
public interface ITestCaseTemplate {
	/**
	 * Creates the test case testcaseid from this template.
	 */
	public void instantiate(String testcaseid) throws IOException;
	public File getLocation();
	/**
	 * The name under which the template is kept in its repository.
	 */
	public String getName();
}
