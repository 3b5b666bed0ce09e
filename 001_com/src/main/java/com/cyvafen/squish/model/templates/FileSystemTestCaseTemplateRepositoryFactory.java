package com.cyvafen.squish.model.templates;

import com.cyvafen.squish.internal.testcasetemplates.TestCaseTemplateRepository;

import java.io.File;

public class FileSystemTestCaseTemplateRepositoryFactory {
	/**
	 * The templates are the subdirectories of dir, which need not exist yet.
	 */
	public static ITestCaseTemplateRepository getRepository(File dir) {
		// Each call makes a new repository object; dir must not be null.
		return new TestCaseTemplateRepository(dir.getPath());
	}
}
