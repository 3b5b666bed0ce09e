package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.model.suitesettings.ITestSuiteSettings;
import com.cyvafen.squish.report.ILocation;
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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
	public static enum OS
	{
		Unix,
		Windows,
		MacOS
	}

        public static OS getOS() {
		if (System.getProperty("os.name").startsWith("Windows"))
			return OS.Windows;
		else if(System.getProperty("os.name").startsWith("Mac OS"))
			return OS.MacOS;
		else
			return OS.Unix;
	}

	public static enum UnixFlavor
	{
		SunOS, AIX, Other
	}

	public static UnixFlavor getUnixFlavor() {
		if (System.getProperty("os.name").startsWith("SunOS"))
			return UnixFlavor.SunOS;
		if (System.getProperty("os.name").startsWith("AIX"))
			return UnixFlavor.AIX;
		else
			return UnixFlavor.Other;
	}


	public static void runProcessComm(String pid,
			List<String> args)
	{
		// A tool that cannot be found is silently ignored; run failures are only logged, so
		// callers never see an exception.
		try {
			String processcomm = Utils.getAbsolutePathOfSquishTool("processcomm");
			ProcessToolRunner r = new ProcessToolRunner();
			List<String> arglist = new LinkedList<String>();
			arglist.add(processcomm);
			arglist.add(pid);
			arglist.addAll(args);
			r.setArguments(arglist);
			try {
				r.execute(false);
			} catch (InterruptedException e) {
			} catch (IOException e) {
				Logging.logException(e);
			} catch (ProcessToolRunner.NonExecutableApplicationException e) {
				Logging.logException(e);
			}
		} catch (FileNotFoundException e) {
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
	 * Joins the elements of a Collection delimited by a join String.
	 *
	 * @param coll
	 * @param glue
	 * @return A String in the format "element -- element -- element"
	 */
	public static String join(Collection<String> coll, String glue) {
		// Null and empty collections both give an empty string.
		if (coll == null)
			return "";
		if (coll.isEmpty())
			return "";

		StringBuilder builder = new StringBuilder();
		for (String s : coll) {
			builder.append(s);
			builder.append(glue);
		}
		// Every element is followed by glue, so the last glue is cut off. Example: [a, b] with "
		// -- " builds "a -- b -- " and returns "a -- b".
		String result = builder.toString();
		return result.substring(0, result.length() - glue.length());
	}

	/**
	 * <p>Joins the elements of a Collection delimited by a single space.</p>
	 *
	 * @param coll
	 *            A String collection like Vector or say LinkedList
	 * @return A String in the format "element element element"
	 */
	public static String join(Collection<String> coll) {
		return Utils.join(coll, " ");
	}
	
	/**
	 * Joins with spaces after escaping each entry, so the result can be split back by
	 * splitStringOnSpace. l must not be null, unlike in join.
	 */
	public static String joinWithSpace(Collection<String> l) {
		List<String> escapedValues = new Vector<String>(l.size());
		for (String s : l)
		{
			escapedValues.add(escapedListEntry(s));
		}
		return Utils.join(escapedValues, " ");
	}

	/**
	 * takes a String and converts it to a list splitting on spaces (and respecting quoting)
	 * @param s
	 * @return a java.util.List object representation of the String
	 */
	public static List<String> splitStringOnSpace(String s) {
		return listFromString(s, ' ', true);
	}

	/**
	 * takes a String and converts it to a list
	 * @param s
	 * @param sep the separator to split the string, must be a character
	 * @return a java.util.List object representation of the String
	 */
	public static List<String> listFromString(String s, char sep) {
		return listFromString(s, sep, false);
	}

	public static enum SplitFlags
	{
		HandleQuotes,
		KeepEmptyValues
	}

	public static List<String> trimElements(List<String> list) {
		ArrayList<String> newList = new ArrayList<String>();
		
		for(String s : list) {
			newList.add(s.trim());
		}
		
		return newList;
	}	
	
	/**
	 * takes a String and converts it to a list
	 * @param s
	 * @param sep the separator to split the string, must be a character
	 * @param handleQuotes If true, then we respect quoting like
	 *            commandline interpreters do: Splitting the string on the
	 *            separator, unless another quote is open; eliminates quotes
	 *            around words, but not within.
	 *            String: A "B C" D
	 *            Values: A   B C   D
	 *
	 * @return a java.util.List object representation of the String
	 */
	public static List<String> listFromString(String s, char sep,
			boolean handleQuotes) {
		return listFromString(s, sep, handleQuotes ? EnumSet.of(SplitFlags.HandleQuotes) : EnumSet.noneOf(SplitFlags.class));
	}

	/**
	 * takes a String and converts it to a list
	 * @param s
	 * @param sep the separator to split the string, must be a character
	 * @param flags a combination of flags that affects the split operation
	 *
	 * @return a java.util.List object representation of the String
	 */
	public static List<String> listFromString(String s, char sep,
			EnumSet<SplitFlags> flags) {
		// Splits on sep one character at a time. Without KeepEmptyValues, runs of separators and
		// leading or trailing separators produce no entries; with it, "a,,b" on ',' gives a, "",
		// b. A null string gives an empty list.
		boolean handleQuotes = flags.contains(SplitFlags.HandleQuotes);
		boolean keepEmptyValues = flags.contains(SplitFlags.KeepEmptyValues);

		boolean inQuote = false;
		String currentValue = new String();
		List<String> values = new LinkedList<String>();

		if (s == null)
			return values; // empty
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			// Quote characters toggle the quoted state but are kept in the value, so
			// unescapedListEntry can later strip the outer pair and collapse doubled ones. A
			// doubled quote toggles twice and leaves the state unchanged.
			if (handleQuotes && ch == '"') {
				inQuote = !inQuote;
				currentValue += ch;
			} else {
				if (ch == sep) {
					if (inQuote) {
						currentValue += ch;
					} else if (currentValue.length() > 0 || keepEmptyValues) {
						if (handleQuotes)
						{
							currentValue = unescapedListEntry(currentValue);
						}
						values.add(currentValue);
						currentValue = "";
					}
				} else {
					currentValue += ch;
				}
			}
		}
		// Flushes the final value, which has no trailing separator. An unclosed quote still ends
		// the value here, with its separators kept inside.
		if (currentValue.length() > 0 || keepEmptyValues) {
			if (handleQuotes)
			{
				currentValue = unescapedListEntry(currentValue);
			}
			values.add(currentValue);
		}

		return values;
	}

	/**
	 * Doubles every quote and wraps the entry in quotes only when it has a space, so
	 * splitStringOnSpace reads it back as one entry. Example: a "b" c becomes "a ""b"" c" with
	 * outer quotes.
	 */
	private static String escapedListEntry(String s) {
		String tmp = s;
		tmp = tmp.replaceAll("\"", "\"\"");
		if (tmp.contains(" "))
			tmp = "\"" + tmp + "\"";
		return tmp;
	}

	/**
	 * Reverses escapedListEntry: an odd run of leading quotes means the entry was wrapped, so the
	 * first character and a closing quote are dropped, then doubled quotes collapse to one. Example: "a
	 * ""b"" c" with the wrapping quotes becomes a "b" c. An even run such as ""x is left
	 * unwrapped.
	 */
	private static String unescapedListEntry(String s) {
		int leadingQuotes = 0;
		// Those leading quotes don't require to get duplicated in escaped form,
		// since we know by definition this is a string not in a quote
		for (int i=0; i < s.length() && s.charAt(i) == '"'; ++i)
		{
			++leadingQuotes;
		}
		if (leadingQuotes % 2 == 1) 
			// Presumably this is quoted, get rid of the outer-most quotes
			s = s.substring(1, s.length() > 1 && s.endsWith("\"") ? s.length() - 1 : s.length());

		// After unwrapping, a lone pair of quotes stands for an empty entry, so it yields ""
		// rather than a single quote character.
		if (s.equals("\"\""))
			return "";

		return s.replaceAll("\"\"", "\"");
	}

	public static boolean isAlpha(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	public static boolean isAlphaNum(char c) {
		return isAlpha(c) || c >= '0' && c <= '9';
	}

	public static char lower(char c) {
		// Upper-case ASCII letters are shifted by 32 to their lower-case form; every other
		// character is returned unchanged.
		if (isAlpha(c) && c >= 'A' && c <= 'Z')
			return (char) (c - -32);
		return c;
	}

	/**
	 * Turn the field name into something without fancy chars for use as a variable name.
	 *
	 * All characters that are not alpha-numerical are replaced with underscores,
	 * letters are lower-cased.
	 *
	 * @param field
	 * @return
	 */
	public static String defaultMakeVariableName(String field) {
		// field must hold at least one character, since charAt(0) is read first. Example: "1st
		// Name" becomes "_1st_name".
		StringBuilder newname = new StringBuilder();
		if (!isAlpha(field.charAt(0))) {
			// identifiers must not start with a non-letter
			newname.append('_');
		}
		for (int i = 0; i < field.length(); ++i) {
			if (isAlphaNum(field.charAt(i))) {
				newname.append(lower(field.charAt(i)));
			} else {
				newname.append('_');
			}
		}
		return newname.toString();
	}

	/**
	 * convenience method to avoid testing stringlenght by hand
	 * @param s
	 * @return whether it is empty
	 */
	public static boolean isEmpty(String s) {
		// s must not be null.
		return s.length() == 0;
	}

	public static IOException IOExceptionWithCause(String s, Throwable cause) {
		IOException e = new IOException(s);
		e.initCause(cause);
		return e;
	}

	public static String urlencode(String s)
	throws UnsupportedEncodingException
	{
		// URLEncoder writes spaces as '+', which is form encoding; these are turned into %20 so
		// that the result also works in a URI path.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/**
	 * Returns the set of leading whitespaces found in 's'.
	 * @param s
	 * @returns The leading whitespaces, or an empty string if there are none.
	 */
	public static String getLeadingWhitespace(String s) {
		StringBuilder leadingWS = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c))
				break;
			leadingWS.append(c);
		}
		return leadingWS.toString();
	}

	/**
	 * The path of a binary in the bin directory of the given Squish directory, with ".exe" on
	 * Windows; the file is not checked.
	 */
	public static String getSquishBinaryPath(String sqDir, String binaryName)
	{
		return sqDir + File.separator + "bin" + File.separator + binaryName
				+ (getOS() == OS.Windows ? ".exe" : "");
	}

	public static String getSquishBinaryPath(String binaryName)
	{
		return getSquishBinaryPath(ToolsFactory.getSquishDirectory(), binaryName);
	}

	/**
	 * Returns the absolute path to an internal Squish tool (located in lib/exec).
	 *
	 * @param baseName the basename of the internal tool without suffix such as .exe
	 * @throws FileNotFoundException
	 */
	public static String getAbsolutePathOfInternalSquishTool(String baseName)
			throws FileNotFoundException {
		return getAbsolutePathOfSquishTool(
				new File(ToolsFactory.getSquishDirectory()),
				ExecutableType.Internal, baseName);
	}


	public static String getAbsolutePathOfSquishTool(String baseName)
			throws FileNotFoundException {
		// With no installation directory known this returns an empty string instead of throwing.
		String squishDir = ToolsFactory.getSquishDirectory();
		if (squishDir == null)
			return "";
		return getAbsolutePathOfSquishTool(new File(squishDir), baseName);
	}

	/**
	 * Like {@link #getAbsolutePathOfSquishTool(String)}, but takes the
	 * Squish installation directory explicitly.
	 *
	 * The platform specific suffix (.exe or .bat on Windows, an .app bundle
	 * on macOS) is determined automatically.
	 *
	 * @param squishDirectory base directory to the installation of squish
	 * @param baseName the basename of the tool without suffix such as .exe
	 * @throws FileNotFoundException
	 */
	public static String getAbsolutePathOfSquishTool(File squishDirectory,
			String baseName) throws FileNotFoundException {
		// The assert only fires when assertions are enabled; otherwise a null directory fails
		// later inside the private overload.
		assert (squishDirectory != null) : "findExecutableInSquish requires a valid squish directory";
		return getAbsolutePathOfSquishTool(squishDirectory,
				ExecutableType.Public, baseName);
	}


	static enum ExecutableType {
		Public, // public utility such as squishrunner
		Internal
		// internal utility, use Utils.getAbsolutePathOfInternalSquishTool to get absolute path
	}

	/**
	 * Like {@link #getAbsolutePathOfSquishTool(File, String)}, but takes the
	 * type of executable into account.
	 *
	 * @param squishDirectory base directory to the installation of squish
	 * @param type what kind of executable is requested
	 * @param executableBaseName the basename of the tool without suffix such as .exe
	 * @throws FileNotFoundException
	 */
	private static String getAbsolutePathOfSquishTool(File squishDirectory,
			ExecutableType type, String executableBaseName)
			throws FileNotFoundException {
		// Public tools are looked up in bin and internal ones in lib/exec under the installation
		// directory.
		File binaryDirectory = squishDirectory.getAbsoluteFile();
		switch (type)
		{
		case Public:
			binaryDirectory = new File(binaryDirectory, "bin");
			break;
		case Internal:
			binaryDirectory = new File(new File(binaryDirectory, "lib"), "exec");
			break;
		default:
			throw new FileNotFoundException(String.format(
					"Unknown type of executable requested: %s", type
							.toString()));
		}

		File toolBinary = null;
		// On Windows the .exe is preferred and .bat is tried only when no .exe exists. On macOS a
		// plain binary is preferred, and the executable inside name.app/Contents/MacOS is used
		// only when no plain binary exists.
		if (getOS() == OS.Windows) {
			String executableName = executableBaseName + ".exe";
			if (!new File(binaryDirectory, executableName).exists()) {
				String batchName = executableBaseName + ".bat";
				if (!new File(binaryDirectory, batchName).exists()) {
					throw new FileNotFoundException(
							String
									.format(
											"Tool %s does not exist with exe or bat suffix in %s",
											executableBaseName,
											binaryDirectory));
				}
				executableName = batchName;
			}
			toolBinary = new File(binaryDirectory, executableName);
		} else if (getOS() == OS.MacOS) {
			File nonAppBundle = new File(binaryDirectory, executableBaseName);
			if (!nonAppBundle.exists()) {
				String appBundleName = executableBaseName.concat(".app");
				File appBundle = new File(binaryDirectory, appBundleName);
				if (!appBundle.exists())
					throw new FileNotFoundException(
						String
						.format(
							"Tool %s does not exist as binary or app bundle in %s",
							executableBaseName,
							binaryDirectory));
				toolBinary = new File(new File(new File(new File(binaryDirectory, appBundleName), "Contents"),
						"MacOS"), executableBaseName);

			} else {
				toolBinary = new File(binaryDirectory, executableBaseName);
			}
		} else {
			toolBinary = new File(binaryDirectory, executableBaseName);
		}

		assert (toolBinary != null);
		// The final checks also reject a path that exists but is a directory, such as an app
		// bundle found without its inner binary.
		if (!toolBinary.exists())
			throw new FileNotFoundException(
					String
							.format(
									"Invalid path to tool %s calculated, path does not exists: %s",
									executableBaseName, toolBinary));

		if (!toolBinary.isFile())
			throw new FileNotFoundException(
					String
							.format(
									"Invalid path to tool %s calculated, path is not a file: %s",
									executableBaseName, toolBinary));

		return toolBinary.getAbsolutePath();
	}

	public static boolean isWebTestSuite(
			ITestSuiteSettings suitesettings) {
		return suitesettings.getWrappers().contains("Web");
	}

	public static String read(File file) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		StringBuffer result = new StringBuffer();
		try {
			char[] buf = new char[1024];
			int nread = 0;
			while ((nread = reader.read(buf)) != -1)
				result.append(buf, 0, nread);
		} finally {
			reader.close();
		}
		return result.toString();
	}

	/**
	 * Delete the specified directory and all of the files and directories
	 * in it.
	 * Returns true if the directory was deleted, false otherwise.
	 *
	 * @param file directory to delete
	 * @return
	 */
	public static boolean recursiveDelete(File file) {
		// Children are deleted first because a non-empty directory cannot be deleted. It stops at
		// the first failure, which may leave the tree partly deleted. listFiles may return null
		// for an unreadable directory.
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				if (!recursiveDelete(f)) {
					return false;
				}
			return file.delete();
		} else {
			return file.delete();
		}
	}

	/**
	 * Runs as a shutdown hook and destroys the process when the JVM exits. The daemon watcher
	 * thread waits on the process without keeping the JVM alive.
	 */
	static class ProcessKiller extends Thread
	{
		SystemProcess proc;
		Thread procExitWatcher;

		public ProcessKiller(SystemProcess proc)
		{
			this.proc = proc;
			procExitWatcher = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ProcessKiller.this.proc.waitFor();
					} catch (InterruptedException e) {
					}
				}
			});
			procExitWatcher.setDaemon(true);
			procExitWatcher.start();
		}
		@Override
		public void run()
		{
			proc.destroy();
		}
	}

	/**
	 * Create a process by using the supplied process builder object.
	 *
	 * If addProcessKiller is true, the process is tracked by the shutdown
	 * hooks, which causes it to terminate when the JVM itself terminates.
	 *
	 * @param pb the process builder
	 * @param addProcessKiller install shutdown hooks
	 * @return the newly created process
	 * @throws IOException
	 */
	public static SystemProcess createProcess(ProcessBuilder pb, boolean addProcessKiller) throws IOException
	{
		// The command list is copied so that later changes to the builder do not change the list
		// held by the returned process.
		SystemProcess sp = new SystemProcess(pb.start(),
				new ArrayList<String>(pb.command()));
		if (addProcessKiller)
			Runtime.getRuntime().addShutdownHook(new ProcessKiller(sp));
		return sp; 
	}

	/**
	 * Converts a XPM image represented by an input stream into a PNG image
	 * @param xpm
	 * @return
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws ProcessToolRunner.NonExecutableApplicationException 
	 */
	public static InputStream xpm2Png(InputStream xpm) throws IOException, InterruptedException, ProcessToolRunner.NonExecutableApplicationException {
		// Both temp files remain on disk after the call; the returned stream reads the PNG file,
		// and the caller must close it.
		File xpmFile = File.createTempFile("squish-screenshot", ".xpm");
		File pngFile = File.createTempFile("squish-screenshot", ".png");

		FileOutputStream xpmWriter = new FileOutputStream(xpmFile);
		try {
			StreamUtil.copyStreamContents(xpm, xpmWriter);
		} finally {
			xpmWriter.close();
		}

		// convert xpm
		List<String> args = new ArrayList<String>();
		// The converter path is built directly under bin with no platform suffix, unlike
		// getAbsolutePathOfSquishTool.
		args.add(ToolsFactory.getSquishDirectory() + File.separator + "bin" + File.separator + "convertvp");
		args.add("--topng");
		args.add(xpmFile.getAbsolutePath());
		args.add(pngFile.getAbsolutePath());

		IToolRunner converter = new ProcessToolRunner();
		converter.setArguments(args);
		converter.execute();

		return new FileInputStream(pngFile);
	}

	/**
	 * Creates a string from a byte array, assuming that the byte array contains information encoded using the UTF-8 character set.
	 * Falls back to the system encoding if UTF-8 is not available.
	 *
	 * @param buf
	 * @param offset
	 * @param len
	 * @return
	 */
	public static String createStringFromUtf8(byte buf[], int offset, int len) {
		String tmp;
		try {
			tmp = new String(buf, offset, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logging.log().warning("Could not get UTF-8 encoding for a string, falling back to system encoding");
			Logging.logException(e);
			tmp = new String(buf, offset, len);
		}
		return tmp;
	}

	/**
	 * Escapes the string so that it can be used as values within XML tags
	 * @param toEscape the String to escape
	 * @return the escaped String
	 */
	public static String xmlEscape(String toEscape) {
		// The ampersand is replaced first, so the entities added later are not escaped a second
		// time.
		return toEscape
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}

	public static String normalizePath(String s) {
		// The result is lower-cased, so it is only fit for comparisons, not for opening files on a
		// case-sensitive file system.
		return s.replace('\\', '/').toLowerCase();
	}

	/** Returns the platform-canonical form of path or, if that is not possible, the absolute path. */
	public static String canonicalPath(File dir) {
		String absdir = dir.getAbsolutePath();
		try {
			absdir = dir.getCanonicalPath();
		} catch (IOException ioe) {
			Logging.log().warning( "Cannot get canonical path for '" + absdir + "'. " + ioe.getMessage() );
		}
		return absdir;
	}

	/** Returns the platform-canonical form of path or, if that is not possible, the absolute path. */
	public static String canonicalPath(String dir) {
		return canonicalPath(new File(dir));
	}

	public static String uriToPath(URI uri)
	{
		String path = uri.getPath();
		// A URI path like /C:/dir/f becomes C:\dir\f; other paths are returned unchanged.
		if (path.matches("^/[a-zA-Z]:/.*"))
			return path.substring(1).replace("/", "\\");
		else
			return path;
	}

	private static final Pattern windowsPathPattern = Pattern.compile("^/[a-zA-Z]:/");

	public static String toPlatformPath(String uriPath, OS platform)
	{
		String nativePath = uriPath;
		if (platform == OS.Windows) {
			// The leading slash is dropped only when the path starts with a drive letter, so /C:/x
			// becomes C:\x. Without that, Windows would treat it as relative to the current drive.
			nativePath = nativePath.replace('/', File.separatorChar);
			Matcher match = windowsPathPattern.matcher(uriPath);
			if (match != null && match.find())
				nativePath = nativePath.substring(1);
		}
		// Only paths that are not absolute on this JVM are URL-decoded, so percent signs in
		// absolute paths stay as they are.
		if (!new File(nativePath).isAbsolute()) {
			try {
				nativePath = URLDecoder.decode(nativePath, "UTF-8");	
			} catch (UnsupportedEncodingException e) {
				nativePath = URLDecoder.decode(nativePath);	
			}
		}		
		return nativePath;
	}

	/** Converts an URI path into a native path string. */
	public static String toNativePath(String uriPath)
	{
		return toPlatformPath(uriPath, getOS());
	}

	/**
	 * Returns the native path of a location. This is the path to the model only, without
	 * stuff like #snapshot/objects/3 appended. Throws an IllegalArgumentException if the
	 * location has no path.
	 */
	public static String getFilePath(ILocation location)
	{
		if (location != null && location.getUri().getPath() != null) {
			return toNativePath(location.getUri().getPath());
		} else {
			throw new IllegalArgumentException("Need a valid location to get a file path");
		}
	}

	private static String getFilePath(URI location)
	{
		if (location != null && location.getPath() != null) {
			return toNativePath(location.getPath());
		} else {
			throw new IllegalArgumentException("Need a valid location to get a file path");
		}
	}

	private static String getFilePath(Map<String, URI> protocolMappings, URI target)
	{
		String scheme = target.getScheme();
		// The x-results, x-testsuite and x-testcase schemes are resolved through protocolMappings.
		// A file mapping gives an absolute path under the mapped directory, and any other mapping
		// is resolved again with a copy of the map. Other schemes use the URI path directly.
		if ("x-results".equals(scheme) || "x-testsuite".equals(scheme)
				|| "x-testcase".equals(scheme)) {
			URI mappedURI = protocolMappings.get(scheme);
			if (mappedURI == null)
				throw new IllegalArgumentException("Need a valid location to get a file path");
			else if ("file".equals(mappedURI.getScheme())) {
				return new File(mappedURI.getPath(),
						toNativePath(target.getPath())).getAbsolutePath();
			} else
				return getFilePath(new HashMap<String, URI>(protocolMappings), mappedURI);
		} else {
			return getFilePath(target);
		}
	}

	public static String getFilePath(Map<String, URI> protocolMappings, ILocation resource)
	{
		if (resource != null) {
			return getFilePath(protocolMappings, resource.getUri());
		} else {
			throw new IllegalArgumentException("Need a valid location to get a file path");
		}
	}

	/**
	 * Replace all environment variables in a string by their values.
	 * Environment variables are of the form $(VARNAME).
	 */
	public static String evaluateEnvironmentVariables(String input) {
		// Uses a non-greedy match, so "$(A)$(B)" gives two variables. Unset variables become
		// empty, and values are quoted so that $ and \ in them are taken literally.
		final Pattern envvarPattern = Pattern.compile("\\$\\((.+?)\\)");
		if (input == null)
			return null;
		Matcher matcher = envvarPattern.matcher(input);
		StringBuffer s = new StringBuffer();
		while (matcher.find()) {
			String replacement = System.getenv(matcher.group(1));
			matcher.appendReplacement(s, replacement == null ? "" : Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(s);
		return s.toString();
	}

	private static boolean isEnvCaseSensitive() {
		return getOS() != OS.Windows;
	}

	/** 
	 * Removes the IDE's java path from the path-environment-variables.
	 * 
	 * This modifies the given environment variables.
	 * 
	 * @param env The environment variables.
	 */
	public static void removeIDEJREFromPath(Map<String, String> env) {
		String envVarToFix;
		if (getOS() == OS.Windows)
			envVarToFix = "path";
		else if (getOS() == OS.MacOS)
			envVarToFix = "DYLD_LIBRARY_PATH";
		else if (getOS() == OS.Unix)
			envVarToFix = "LD_LIBRARY_PATH";
		else
			envVarToFix = null;
		
		// When the original library path property is set, the path variable is replaced with it as
		// a whole. Otherwise only entries that start with the JVM's java.home are removed. Key
		// matching ignores case only on Windows.
		if (System.getProperty("com.cyvafen.squish.originalLibraryPath", null) != null) {
			if (envVarToFix != null) {
				for(Map.Entry<String, String> e : env.entrySet()) {
					if (envVarToFix.equals(isEnvCaseSensitive() ? e.getKey() : e.getKey().toLowerCase())) {
						// Values are replaced through put on existing keys while iterating, which
						// does not change the map's structure.
						env.put(e.getKey(), System.getProperty("com.cyvafen.squish.originalLibraryPath"));
					}
				}
			}
		} else {
			String jreHome = System.getProperty("java.home");
			if (jreHome==null) return;
			String jreHomeNormalized = normalizePath(jreHome);
			if (envVarToFix != null) {
				for(Map.Entry<String, String> e : env.entrySet()) {
					if (envVarToFix.equals(isEnvCaseSensitive() ? e.getKey() : e.getKey().toLowerCase())) {
						String[] orgPaths = e.getValue().split(System.getProperty("path.separator"));
						List<String> pathsList = new ArrayList<String>(Arrays.asList(orgPaths));
						Iterator<String> it = pathsList.iterator();
						while(it.hasNext()) {
							// indexOf == 0 is a prefix test on normalized, lower-cased paths, so a
							// prefix match on a sibling directory name is also removed.
							if(normalizePath(it.next()).indexOf(jreHomeNormalized) == 0) {
								it.remove();
							}
						}
						String newPath = join(pathsList, System.getProperty("path.separator"));
						Logging.log().info("adjusting " + e.getKey() + "=" + e.getValue() + " / jreHome=" + jreHomeNormalized + " / separator=" + System.getProperty("path.separator")  + " / newPath=" + newPath);
						env.put(e.getKey(), newPath);
					}
				}
			}
		}
	}
}
