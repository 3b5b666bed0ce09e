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
 * Templates are the immediate subdirectories of the base directory; each directory name is the
 * template name.
 */
public class TestCaseTemplateRepository implements ITestCaseTemplateRepository {
	private String baseDir;
	/**
	 * Shared by all instances; every constructor call re-adds the same names, which the set
	 * ignores as duplicates.
	 */
	private static HashSet<String> copySkipList = new HashSet<String>();

	public TestCaseTemplateRepository(final String dir) {
		baseDir = dir;
		copySkipList.add("CVS");
		copySkipList.add(".svn");
	}

	@Override
	public ITestCaseTemplate createTemplate(final String testCaseId, final String name) throws IOException,
			TestCaseTemplateRepositoryException {
		File destDir = new File(baseDir, name);
		// Refuses to overwrite an existing template directory of the same name, so the copy below
		// never merges into old content.
		if (destDir.exists()) {
			throw new TestCaseTemplateRepositoryException(String.format(
					Messages.getString("TestCaseTemplateRepository.templateExistsAlready"), //$NON-NLS-1$
					name));
		}
		TestCaseTemplateRepository.copy(new File(testCaseId), destDir);
		return new TestCaseTemplate(destDir);
	}

	@Override
	public List<ITestCaseTemplate> getTemplates() {
		// Plain files in the base directory are skipped; listFiles returns null when the base
		// directory is missing or unreadable.
		File[] templateDirs = new File(baseDir).listFiles(new FileFilter() {
			@Override
			public boolean accept(final File f) {
				return f.isDirectory();
			}
		});
		List<ITestCaseTemplate> templates = new LinkedList<ITestCaseTemplate>();
		// A missing or unreadable base directory yields an empty list rather than an error.
		if (templateDirs != null) {
			for (File d : templateDirs) {
				// Rebuilt from the base directory and name, so each template location is always a
				// child of this repository's base directory.
				templates.add(new TestCaseTemplate(new File(baseDir, d.getName())));
			}
		}
		return templates;
	}

	private static void copyFile(final File src, final File dst) throws IOException {
		InputStream input = new FileInputStream(src);
		OutputStream output = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[8192];
			int nread = 0;
			// Stops at end of stream (-1); a read of 0 also ends the loop, though a blocking file
			// stream does not return 0 for a non-empty buffer.
			while ((nread = input.read(buf)) > 0) {
				output.write(buf, 0, nread);
			}
		} finally {
			// Closed in order; if closing the input throws, the output is not closed.
			input.close();
			output.close();
		}
	}

	/**
	 * Copies the source file or directory to the destination file or directory. If
	 * the source is a directory, its contents are copied (recursively) into the
	 * destination directory, which is created together with any missing parent
	 * directories if it does not exist. Entries named in the skip list (CVS, .svn)
	 * are not copied. If the source is a file and the destination exists, it will
	 * be overwritten, else it will be created.
	 * 
	 * @param src
	 *            source file or directory to copy
	 * @param dst
	 *            destination file or directory to copy into
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public static void copy(final File src, final File dst) throws IOException {
		if (!src.exists()) {
			throw new IOException(
					String.format(Messages.getString("TestCaseTemplateRepository.copyTestCaseErrorNotExists"), //$NON-NLS-1$
							src.getAbsolutePath()));
		} else if (!src.canRead()) {
			throw new IOException(
					String.format(Messages.getString("TestCaseTemplateRepository.copyTestCaseErrorNotReadable"),//$NON-NLS-1$
							src.getAbsolutePath()));
		}
		// Matched on the entry's own name only, so a skipped name is left out at any depth,
		// including the top-level source itself.
		if (!copySkipList.contains(src.getName())) {
			if (src.isDirectory()) {
				// An existing destination is reused, so files already there but absent from the
				// source survive the copy.
				if (!dst.exists() && !dst.mkdirs()) {
					throw new IOException(
							String.format(Messages.getString("TestCaseTemplateRepository.copyTestCaseErrorCreateDir"),//$NON-NLS-1$
									src.getAbsolutePath(), dst.getAbsolutePath()));
				}
				// list() returns null on an I/O error, which would fail in the loop below.
				String[] files = src.list();
				for (String file : files) {
					copy(new File(src, file), new File(dst, file));
				}
			} else {
				// Overwrites an existing destination file; its parent directory must already
				// exist, which the directory branch above provides.
				TestCaseTemplateRepository.copyFile(src, dst);
			}
		}
	}
}
