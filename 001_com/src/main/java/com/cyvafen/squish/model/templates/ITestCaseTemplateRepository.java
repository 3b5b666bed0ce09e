package com.cyvafen.squish.model.templates;

import java.io.IOException;
import java.util.List;

/**
 * Where the test case templates are kept.
 */
public interface ITestCaseTemplateRepository {
	/**
	 * Makes a template of the given name from the test case testCaseId.
	 * @throws TestCaseTemplateRepositoryException if a template of that name exists already
	 */
	public ITestCaseTemplate createTemplate(String testCaseId, String name) throws IOException,
			TestCaseTemplateRepositoryException;
	/**
	 * The templates the repository holds at the time of the call; empty when it holds none.
	 */
	public List<ITestCaseTemplate> getTemplates();
}
