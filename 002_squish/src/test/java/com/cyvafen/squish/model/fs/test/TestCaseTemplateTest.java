package com.cyvafen.squish.model.fs.test;

import com.cyvafen.squish.model.templates.FileSystemTestCaseTemplateRepositoryFactory;
import com.cyvafen.squish.model.templates.ITestCaseTemplate;
import com.cyvafen.squish.model.templates.ITestCaseTemplateRepository;
import com.cyvafen.squish.model.templates.TestCaseTemplateRepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

public class TestCaseTemplateTest extends TestCase {
	private static final String DUMMY_TESTFILENAME = "test.py";
	File sandboxDir;
	File templateDir;
	ITestCaseTemplateRepository templateRepo;

	@Override
	public void setUp() throws IOException {
		// createTempFile reserves a unique name, and deleting it frees that name so mkdir can turn
		// it into a directory. Each test then gets its own sandbox that tearDown removes.
		sandboxDir = File.createTempFile("sandbox", "");
		sandboxDir.delete();
		sandboxDir.mkdir();

		// The templates directory is not created here. The repository receives a path that may not
		// exist yet, which is the same case testGetTemplatesFromNonExistingDir checks on its own.
		templateDir = new File(sandboxDir, "templates");
		templateRepo = FileSystemTestCaseTemplateRepositoryFactory.getRepository(templateDir);
	}

	/**
	 * Returns the created test case directory, which holds one empty script file, so the
	 * repository has something to copy into a template.
	 */
	private File createDummyTestCase(File basedir, String tcname) throws IOException {
		File tcdir = new File(basedir, "tst_testcase1");
		tcdir.mkdir();
		File tcfile = new File(tcdir, DUMMY_TESTFILENAME);
		tcfile.createNewFile();
		return tcdir;
	}

	/**
	 * The file must go before its directory, because File.delete fails on a directory that is not
	 * empty.
	 */
	private void deleteDummyTestCase(File tcdir) {
		new File(tcdir, DUMMY_TESTFILENAME).delete();
		tcdir.delete();
	}

	/** Test that getting templates from a non-existing template directory doesn't lead to
	 * NullPointerException but instead to returning an empty list
	 */
	public void testGetTemplatesFromNonExistingDir() {
		// The repository gets a path that does not exist, so the expected empty list has to come
		// from the missing directory and not from an empty one.
		ITestCaseTemplateRepository templateRepo = FileSystemTestCaseTemplateRepositoryFactory.getRepository(new File("/this/place/shouldn't/exists/ever"));
		List<ITestCaseTemplate> templates = templateRepo.getTemplates();
		assertEquals(0, templates.size());
	}

	private boolean deleteDir(File dir) {
		// To be able to delete a dir we must remove its content (files and subdirectories) first;
		// if dir is actually a file, we get to the delete() command immediately.
		if (dir.isDirectory()) {
			// File.list returns null on an I/O error or when the path stops being a directory. An
			// empty array makes the loop do nothing, and the final delete then reports the result.
			String[] subdirs = dir.list();
			if (subdirs == null) {
				subdirs = new String[0];
			}
			for (String child : subdirs) {
				// Stops at the first child that cannot be removed, since the parent's delete would
				// fail anyway.
				if (!deleteDir(new File(dir, child))) return false;
			}
		}
		return dir.delete();
	}

	@Override
	public void tearDown() {
		// The return value is ignored, so files left behind never fail the test.
		deleteDir(sandboxDir);
	}

	/** Create a simple template. No error should occur, and the returned ITestCaseTemplate
	 * must have a name. In addition, this name must be a directory in the template directory
	 * that is readable
	 */
	@SuppressWarnings("null")
	public void testCreateSimpleTemplate() throws IOException, TestCaseTemplateRepositoryException {
		String templateName = "templatename";
		File tcdir = createDummyTestCase(sandboxDir, "testcase1");
		ITestCaseTemplate tct = templateRepo.createTemplate(tcdir.getAbsolutePath(), "templatename");
		assertEquals("templatename", tct.getName());
		File tctDir = new File(templateDir, tct.getName());
		assertTrue(tctDir.exists());
		assertTrue(tctDir.canRead());
		assertTrue(tctDir.isDirectory());
		assertEquals("templatename", tctDir.getName());

		deleteDummyTestCase(tcdir);
	}

	/** Create a template and check that it can be read by ITestCaseTemplateRepository.getTemplates */
	@SuppressWarnings("null")
	public void testGetAvailableTemplates() throws IOException, TestCaseTemplateRepositoryException {
		String[] testCaseNames = new String[] {"first test", "second test", "third test"};
		List<ITestCaseTemplate> templates = new LinkedList<ITestCaseTemplate>();
		for (String n : testCaseNames) {
			File tcdir = createDummyTestCase(sandboxDir, n);
			templates.add(templateRepo.createTemplate(tcdir.getAbsolutePath(), n));
		}

		List<ITestCaseTemplate> foundTemplates = templateRepo.getTemplates();
		// Comparing sizes first, and then checking that each found name is among the created ones,
		// means every found template is accounted for without relying on the order the repository
		// returns them in.
		assertEquals(templates.size(), foundTemplates.size());
		for (ITestCaseTemplate t1 : foundTemplates) {
			// Check that t1 among the templates
			boolean found = false;
			for (ITestCaseTemplate t2 : templates) {
				if (t1.getName().equals(t2.getName())) {
					found = true;
					break;
				}
			}
			assertTrue("Failed to find template " + t1.getName(), found);
		}
	}

	/** Test that trying to create an existing template triggers an exception */
	@SuppressWarnings("null")
	public void testCreateTemplateTwice() throws IOException, TestCaseTemplateRepositoryException {
		File tcdir = createDummyTestCase(sandboxDir, "skeleton testcase");
		String templateName = "sometemplate";
		ITestCaseTemplate templ;
		// The first call must succeed, so any exception from the second call comes from the
		// duplicate name only.
		templ = templateRepo.createTemplate(tcdir.getAbsolutePath(), "sometemplate");
		assertEquals("sometemplate", templ.getName());
		boolean caughtRightException = false;
		try {
			/* This call should yield an exception */
			templateRepo.createTemplate(tcdir.getAbsolutePath(), "sometemplate");
		} catch (TestCaseTemplateRepositoryException e) {
			// Only the repository's own exception counts as success. An IOException leaves the
			// flag false, and the assertion below fails.
			caughtRightException = true;
		} catch (IOException e) {
			/* Wrong exception, let that fail the assertion */
		}
		assertTrue("ITestCaseTemplateRepository.createTemplate should yield an exception when creating a template with an existing name",
				caughtRightException);
	}

}
