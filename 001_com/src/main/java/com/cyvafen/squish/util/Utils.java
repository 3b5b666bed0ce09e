package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.tools.ToolsFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public final class Utils {

	public enum OS {
		Unix,
		Windows,
		MacOS
	};

	public static OS getOS() {
		// Throws if the os.name property is missing; anything not Windows or Mac OS is treated as
		// Unix.
		if (System.getProperty("os.name").startsWith("Windows"))
			return OS.Windows;
		if (System.getProperty("os.name").startsWith("Mac OS"))
			return OS.MacOS;
		return OS.Unix;
	}

	public enum UnixFlavor {
		SunOS,
		AIX,
		Other
	};

	public static UnixFlavor getUnixFlavor() {
		if (System.getProperty("os.name").startsWith("SunOS"))
			return UnixFlavor.SunOS;
		if (System.getProperty("os.name").startsWith("AIX"))
			return UnixFlavor.AIX;
		return UnixFlavor.Other;
	}


	/**
	 * Does nothing when the processcomm binary is missing. Interruption is swallowed, and I/O or
	 * launch failures are only logged, so callers never see errors.
	 */
	public static void runProcessComm(String pid, List<String> args) {
		final String processcomm = getSquishBinaryPath("processcomm");
		if (!new File(processcomm).exists())
			return;

		ProcessToolRunner r = new ProcessToolRunner();

		List<String> arglist = new LinkedList<String>();
		arglist.add(processcomm);
		arglist.add(pid);
		arglist.addAll(args);
		r.setArguments(arglist);

		try {
			r.execute(false);
		} catch (InterruptedException e) {
		} catch (final IOException e) {
			Logging.logException(e);
		} catch (final ProcessToolRunner.NonExecutableApplicationException e) {
			Logging.logException(e);
		}
	}

	public static String exceptionToString(Throwable e)
	{
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        e.printStackTrace(pw);
	        return sw.toString();
	}

	/**
	 * Returns an empty string for null or empty input. The glue is appended after every element
	 * and its trailing copy is cut off, e.g. [a,b] with ", " gives "a, b".
	 */
	public static String join(Collection<String> coll, String glue) {
		if (coll == null)
			return "";

		if (coll.isEmpty())
			return "";

		StringBuilder builder = new StringBuilder();
		for (String s: coll) {
			builder.append(s);
			builder.append(glue);
		}
		String result = builder.toString();
		return result.substring(0, result.length() - glue.length());
	}

	public static String join(Collection<String> coll) {
		return join(coll, " ");
	}

	/**
	 * Quotes only elements that contain a space and does not escape embedded quotes, so the result
	 * is not reversible by listFromString. Unlike join, a null collection throws.
	 */
	public static String quotedJoin(Collection<String> coll) {
		String glue = " ";

		if (coll.isEmpty())
			return "";

		StringBuilder builder = new StringBuilder();
		for (String s: coll) {
	    if (s.indexOf(' ') > -1)
	      builder.append('"' + s + '"');
	    else
		builder.append(s);
			builder.append(glue);
		}
		String result = builder.toString();
		return result.substring(0, result.length() - glue.length());
	}

	public static String stringFromList(java.util.List<String> l) {
		return stringFromList(l, " ");
	}

	/**
	 * Entries are escaped for a space separator only; with another sep, values containing sep are
	 * not protected.
	 */
	public static String stringFromList(java.util.List<String> l, String sep) {
		java.util.Vector<String> escapedValues = new java.util.Vector<String>(l.size());
		for (String s : l)
			escapedValues.add(escapedListEntry(s));
		return Utils.join(escapedValues, sep);
	}

	public static java.util.List<String> listFromString(String s) {
		return listFromString(s, ' ', true);
	}

	public static java.util.List<String> listFromString(String s, char sep) {
		return listFromString(s, sep, false);
	}

	/**
	 * Splits on sep, dropping empty fields, so runs of separators never produce empty entries.
	 * With handleQuotes, sep inside quotes is kept and the quote characters stay in the value
	 * until unescapedListEntry removes them. A null input gives an empty list.
	 */
	public static java.util.List<String> listFromString(String s, char sep, boolean handleQuotes) {
		boolean inQuote = false;
		String currentValue = new String();
		java.util.List<String> values = new java.util.LinkedList<String>();

		if (s == null) {
			return values;
		}

		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			if (handleQuotes && ch == '"') {
				inQuote = !inQuote;
				currentValue += ch;
			} else if (ch == sep) {
				if (inQuote) {
					currentValue += ch;
				} else if (currentValue.length() > 0) {
					values.add(unescapedListEntry(currentValue));
					currentValue = "";
				}
			} else {
				currentValue += ch;
			}
		}

		if (currentValue.length() > 0) {
			values.add(unescapedListEntry(currentValue));
		}

		return values;
	}

	/**
	 * Doubles every quote, then wraps the value in quotes only when it contains a space. Example:
	 * a "b" with a space becomes "a ""b""" so listFromString can split it back.
	 */
	private static String escapedListEntry(String s) {
		String tmp = s;
		tmp = tmp.replaceAll("\"", "\"\"");
		if (tmp.contains(" "))
			tmp = "\"" + tmp + "\"";

		return tmp;
	}

	/**
	 * Undoes escapedListEntry: an odd count of leading quotes means the entry was wrapped in
	 * quotes. Example: "a ""b""" becomes a "b" after the wrapper is stripped and doubled quotes
	 * are collapsed.
	 */
	private static String unescapedListEntry(String s) {
		int leadingQuotes = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == '"')
				++leadingQuotes;
			else
				break; // exit the for on the 1st mismatch
		}

		// An even count (0, 2, ...) means a leading doubled quote that belongs to the value, so
		// there is no wrapper to strip.
		if (leadingQuotes % 2 == 1) {
			s = s.substring(1, s.length() > 1 && s.endsWith("\"") ? s.length() - 1 : s.length());
		}

		// A quoted empty value arrives as two quotes and must map to an empty string, not to a
		// single quote.
		if (s.equals("\"\""))
			return "";
		return s.replaceAll("\"\"", "\"");
	}

	public static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static boolean isAlphaNum(char c) {
		return isAlpha(c) || (c >= '0' && c <= '9');
	}

	/**
	 * Only ASCII A-Z are lowered; all other characters pass through unchanged.
	 */
	public static char lower(char c) {
		if (isAlpha(c) && (c >= 'A' && c <= 'Z'))
			return (char) (c - 'A' + 'a');

		return c;
	}

	public static String defaultMakeVariableName(String field) {
		StringBuilder newname = new StringBuilder();

		// Prefixes an underscore when the first character is not a letter so the name never starts
		// with a digit, e.g. "1x" becomes "_1x". An empty field throws.
		if (!isAlpha(field.charAt(0)))
			newname.append('_');

		for (int i = 0; i < field.length(); ++i) {
			if (isAlphaNum(field.charAt(i)))
				newname.append(lower(field.charAt(i)));
			else
				newname.append('_');
		}
		return newname.toString();
	}

	public static boolean isEmpty(String s) {
		// Throws on null; only the zero-length string counts as empty, whitespace does not.
		return s.length() == 0;
	}

	public static IOException IOExceptionWithCause(String s, Throwable cause) {
		IOException e = new IOException(s);
		e.initCause(cause);
		return e;
	}

	public static String urlencode(String s) throws UnsupportedEncodingException {
		// URLEncoder produces form encoding with '+' for spaces; swapping to %20 yields path-style
		// encoding.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	public static String getLeadingWhitespace(String s)
	{
		StringBuilder leadingWS = new StringBuilder();
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			if (!Character.isWhitespace(c))
				break;
			leadingWS.append(c);
		}
		return leadingWS.toString();
	}

	public static String getSquishBinaryPath(String sqDir, String binaryName)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(sqDir);
		sb.append(File.separatorChar);
		sb.append("bin");
		sb.append(File.separatorChar);
		sb.append(binaryName);
		if (Utils.getOS() == Utils.OS.Windows)
			sb.append(".exe");
		return sb.toString();
	}

	/**
	 * On macOS, when the plain binary is absent, falls back to an .app bundle. The bundle's inner
	 * executable is returned only when requested and the bundle exists. Otherwise the .app path
	 * itself (or the nonexistent plain path) is returned.
	 */
	public static String findExecutableInSquish(final String baseName, final boolean realExecutableInAppBundle)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(ToolsFactory.getSquishDirectory());
		sb.append(File.separatorChar);
		sb.append("bin");
		sb.append(File.separatorChar);
		sb.append(baseName);
		if (Utils.getOS() == Utils.OS.Windows)
			sb.append(".exe");
		else if (Utils.getOS() == Utils.OS.MacOS && !new File(sb.toString()).exists())
		{
			sb.append(".app");
			if (new File(sb.toString()).exists() && realExecutableInAppBundle)
			{
				sb.append(File.separator);
				sb.append("Contents");
				sb.append(File.separator);
				sb.append("MacOS");
				sb.append(File.separator);
				sb.append(baseName);
			}
		}
		return sb.toString();
	}

	public static String getSquishBinaryPath(String binaryName)
	{
		return getSquishBinaryPath(ToolsFactory.getSquishDirectory(), binaryName);
	}

	public static boolean isWebTestSuite(ITestSuiteSettings suitesettings)
	{
		return suitesettings.getWrappers().contains("Web");
	}

	/**
	 * Decodes the whole file as UTF-8 into memory; the reader is closed even when reading fails.
	 */
	public static String read(File file) throws UnsupportedEncodingException,
		FileNotFoundException, IOException	{
		Reader reader = new BufferedReader(
				new InputStreamReader(
						new FileInputStream(file), "UTF-8"));
		StringBuffer result = new StringBuffer();
		try {
			char[] buf = new char[1024];
			int nread = 0;
			while ((nread = reader.read(buf)) != -1) {
				result.append(buf, 0, nread);
			}
		} finally {
			reader.close();
		}
		return result.toString();
	}

	/**
	 * Stops at the first entry that cannot be deleted, leaving the rest in place and returning
	 * false.
	 */
	public static boolean recursiveDelete(File file) {
		if (file.isDirectory()) {
			for (File f: file.listFiles()) {
				if (!recursiveDelete(f))
					return false;
			}
			return file.delete();
		} else {
			return file.delete();
		}
	}

	/**
	 * A thread that is to be run as a JVM shutdown hook and destroys a process.
	 */
	static class ProcessKiller extends Thread {
		SystemProcess proc;
		Thread procExitWatcher;

		/**
		 * Creates a new process killer.
		 *
		 * @param proc the process to destroy.
		 */
		public ProcessKiller(SystemProcess proc) {
			this.proc = proc;
			// The watcher thread only waits for the process to exit; as a daemon it never keeps
			// the JVM alive.
			procExitWatcher = new Thread(new Runnable() {
				public void run() {
					try {
						ProcessKiller.this.proc.waitFor();
					} catch (final InterruptedException e) {
					}
				}
			});
			procExitWatcher.setDaemon(true);
			procExitWatcher.start();
		}

		public void run() {
			proc.destroy();
		}
	}

	/**
	 * A convenience method for calling {@code pb.start()} and instantiating
	 * a {@link SystemProcess} from the result.
	 * @params addProcessKiller If set to true, the process will also have a
	 *    ProcessKiller shutdown hook added so it will be terminated when the
	 *    program exits.
	 */
	public static SystemProcess createProcess(ProcessBuilder pb, boolean addProcessKiller) throws IOException
	{
		final SystemProcess sp = new SystemProcess(pb.start(), new ArrayList<String>(pb.command()));
		// Make sure to destroy the process when our JVM is cleanly shut down.
		if (addProcessKiller)
			Runtime.getRuntime().addShutdownHook(new ProcessKiller(sp));
		return sp;
	}

	/**
	 * Both temp files are left on disk, and the caller must close the returned stream. The
	 * converter path gets no .exe suffix, unlike getSquishBinaryPath.
	 */
	public static InputStream xpm2Png(InputStream xpm) throws IOException, InterruptedException, ProcessToolRunner.NonExecutableApplicationException
	{
		File xpmFile = File.createTempFile("squish-screenshot", ".xpm");
		File pngFile = File.createTempFile("squish-screenshot", ".png");
		FileOutputStream xpmWriter = new FileOutputStream(xpmFile);
		try {
			StreamUtil.copyStreamContents(xpm, xpmWriter);
		} finally {
			xpmWriter.close();
		}

		List<String> args = new ArrayList<String>();
		args.add(ToolsFactory.getSquishDirectory() + File.separator + "bin" + File.separator + "convertvp");
		args.add("--topng");
		args.add(xpmFile.getAbsolutePath());
		args.add(pngFile.getAbsolutePath());
		IToolRunner converter = new ProcessToolRunner();
		converter.setArguments(args);
		converter.execute();

		return new FileInputStream(pngFile);
	}

	public static String createStringFromUtf8(byte[] buf, int offset, int len)
	{
		String tmp;
		try {
			tmp = new String(buf, offset, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logging.log().warning("Could not get UTF-8 encoding for a string, falling back to system encoding");
			Logging.logException(e);
			// This does not happen afaik, but if it does then
			// the operator should know about it.
			tmp = new String(buf, offset, len);
		}
		return tmp;
	}

	/**
	 * Ampersand is replaced first so entities produced by later replacements are not escaped
	 * again. Apostrophes are not escaped.
	 */
	public static String xmlEscape(final String toEscape) {
		return toEscape.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").
		replace("\"", "&quot;");
	}

	public static String normalizePath(String s) {
		// Lowercasing makes the result usable for case-insensitive comparison only, not as a real
		// path on case-sensitive file systems.
		return s.replace('\\', '/').toLowerCase();
	}

	/**
	 * Returns the canonical path for a dir. The canonical path is a platform independent way to do so. The
	 * returned path is the shortest path which matches the dir.
	 * The canonical path depends on the OS and filesystem. For example, on Windows, the cases of any path
	 * portions which are in all uppercase are restored, e.g. "c:\program files" becomes "C:\Program Files"
	 * (not in Cygwin), on case-insensitive file systems, the canonical path should be same irregardless of letter casing.
	 * If the canonical path throws an IOException, the method will return absolute path and logs a warning.
	 * @param dir File to get represented by canonical path.
	 * @return Canonical path representation for @p dir as String
	 */
	public static String canonicalPath(File dir) {
		String absdir = dir.getAbsolutePath();
		try {
			absdir = dir.getCanonicalPath();
		} catch (IOException ioe) {
			Logging.log().warning("Cannot get canonical path for '" + absdir + "'. " +
					ioe.getMessage());
		}
		return absdir;
	}

	/**
	 * Overloaded method for the one above with a string as input parameter instead of a File.
	 * @param dir Path that should get canonicalized (represented in a shortest path string)
	 * @return Canonical path representation for @p dir as String
	 * @see #canonicalPath(java.io.File dir)
	 */
	public static String canonicalPath(String dir) {
		return canonicalPath(new File(dir));
	}

	/**
	 * Java's URI class has paths with additional leading forward slashes on Windows
	 * platforms (i.e. "/C:/foo/bar"), convert to path with native directory separator
	 * and without additional leading slash (i.e. "C:\foo\bar").
	 */
	public static String uriToPath(URI uri) {
		String path = uri.getPath();
		// Only a drive letter path such as /C:/x is converted, to C:\x; other paths are returned
		// unchanged.
		if (path.matches("^/[a-zA-Z]:/.*")) {
			return path.substring(1).replace("/", "\\");
		} else {
			return path;
		}
	}
}
