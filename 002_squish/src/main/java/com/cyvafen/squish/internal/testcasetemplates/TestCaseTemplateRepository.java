/*
 * Keeps test case templates as subdirectories of one base directory. createTemplate copies a test
 * case directory in under a new name, and getTemplates lists the subdirectories as templates. The
 * static copy routine does the recursive tree copy used here and by TestCaseTemplate.instantiate.
 * Entries whose names are in a static skip list are left out of every copy; that list is filled by
 * the constructor, so a copy made before any repository exists skips nothing.
 */
package com.cyvafen.squish.internal.testcasetemplates;

import com.cyvafen.squish.model.templates.ITestCaseTemplate;
import com.cyvafen.squish.model.templates.ITestCaseTemplateRepository;
import com.cyvafen.squish.model.templates.TestCaseTemplateRepositoryException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A repository for Test Case Templates
 */
public class TestCaseTemplateRepository implements ITestCaseTemplateRepository {
	
	private String baseDir;
	/**
	 * Shared by all instances; each new repository adds the same two names again, which the set
	 * ignores as duplicates.
	 */
	private static HashSet<String> copySkipList = new HashSet<String>();
	
	public TestCaseTemplateRepository(String dir) {
		this.baseDir = dir;
		copySkipList.add("CVS");
		copySkipList.add(".svn");
	}
	
	public ITestCaseTemplate createTemplate(String testCaseId, String name) throws IOException, TestCaseTemplateRepositoryException {
		// The target is the name resolved under baseDir; an existing file or directory there is
		// refused rather than merged into.
		File destDir = new File(baseDir, name);
		if (destDir.exists())
			throw new TestCaseTemplateRepositoryException(String.format(Messages.getString("TestCaseTemplateRepository.templateExistsAlready"), name));
		// A failure partway through leaves a partly copied destDir behind, and a later call with
		// the same name is then refused.
		copy(new File(testCaseId), destDir);
		return new TestCaseTemplate(destDir);
	}

	public List<ITestCaseTemplate> getTemplates() {
		// listFiles returns null when baseDir is missing or can't be listed, which the check below
		// turns into an empty result; plain files are filtered out.
		File[] templateDirs = new File(baseDir).listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
        });
        List<ITestCaseTemplate> templates = new LinkedList<ITestCaseTemplate>();
        if (templateDirs != null) {
            // Order follows listFiles, which promises none.
            for (File d : templateDirs)
                templates.add(new TestCaseTemplate(new File(baseDir, d.getName())));
        }
        return templates;
	}

    /**
     * Copies in 8 KB chunks; dst is created, or truncated if present.
     */
    private static void copyFile(File src, File dst) throws IOException
    {
		InputStream input = new FileInputStream(src);
		OutputStream output = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[8192];
			int nread = 0;
			while ((nread = input.read(buf)) > 0 ) {
				output.write(buf, 0, nread);
			}
		} finally {
			input.close();
			output.close();
		}  	
    }
    
    /** Recursively copies src and all its contents to dst, skipping entries in the skip list.
     * 
     * @param src the source directory
     * @param dst the destination directory
     * @throws IOException if the directory/files could not be copied
     */
	public static void copy(File src, File dst) throws IOException {
		// Existence and readability are checked before the skip list, so an unreadable entry named
		// CVS still throws instead of being skipped.
		if (!src.exists())
			throw new IOException(String.format(Messages.getString("TestCaseTemplateRepository.copyTestCaseErrorNotExists"), src.getAbsolutePath()));
		if (!src.canRead())
			throw new IOException(String.format(Messages.getString("TestCaseTemplateRepository.copyTestCaseErrorNotReadable"), src.getAbsolutePath()));
		// Only the last name element is matched, at any depth and for src itself, so copying a
		// top-level directory named .svn copies nothing.
		if (copySkipList.contains(src.getName()))
			return;
		if (src.isDirectory()) {
			// An existing dst directory is reused, so copying onto it merges trees and overwrites
			// files with the same names.
			if (!dst.exists() && !dst.mkdirs())
				throw new IOException(String.format(Messages.getString("TestCaseTemplateRepository.copyTestCaseErrorCreateDir"), src.getAbsolutePath(), dst.getAbsolutePath()));
			String[] files = src.list();
			// Each child keeps its name under dst; for example src/a/b.txt goes to dst/a/b.txt.
			for (String file: files) {
				copy(new File(src, file), new File(dst, file));
			}
		} else {
			copyFile(src, dst);
		}
	}

}
