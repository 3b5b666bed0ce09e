/*
 * Builds a test case directory holding a script and a .svn folder, stores it as template "base" in
 * a file-system repository in the sandbox, then instantiates it into a new directory and compares
 * the result.
 */
package com.cyvafen.squish.internal.testcasetemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyvafen.squish.model.templates.FileSystemTestCaseTemplateRepositoryFactory;
import com.cyvafen.squish.model.templates.ITestCaseTemplate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCaseTemplateInstantiateTest {
	@Rule
	public TemporaryFolder sandbox = new TemporaryFolder();

	/** A template made from a test case makes a new test case with its files, less .svn. */
	@Test
	public void testInstantiate() throws Exception {
		File tc = sandbox.newFolder("tst_case");
		new File(tc, ".svn").mkdir();
		Files.write(new File(tc, "test.py").toPath(), "def main(): pass\n".getBytes("UTF-8"));

		ITestCaseTemplate template = FileSystemTestCaseTemplateRepositoryFactory
				.getRepository(new File(sandbox.getRoot(), "templates")).createTemplate(tc.getPath(), "base");
		File created = new File(sandbox.getRoot(), "tst_new");
		template.instantiate(created.getPath());

		// The content is compared as UTF-8 text, so the copy must not alter the script.
		assertEquals("def main(): pass\n",
				new String(Files.readAllBytes(new File(created, "test.py").toPath()), "UTF-8"));
		assertFalse(new File(created, ".svn").exists());
	}
}
