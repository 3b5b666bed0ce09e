/*
 * Tests InspectRunner's text protocol against a fake process that never starts a real child.
 * Outgoing commands are checked by reading what the runner wrote into an in-memory buffer.
 * Incoming answers are simulated by writing "SSPY:"-prefixed lines into pipes that the runner gets
 * as the process's stdout, and the parsed results come back through listener callbacks. Each local
 * checker stores its arguments under its own monitor and calls notifyAll, while the test waits at
 * most 100 ms before asserting. The static escape and unescape helpers are tested directly,
 * without any process.
 */
package com.cyvafen.squish.model.spy.test;

import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.runner.InspectRunner;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.model.spy.ITestSpyListener;
import com.cyvafen.squish.model.spy.TestSpyEventAdapter;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.SystemProcess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.junit.Assert;

public class SpyTest extends TestCase {

    /**
     * The runner under test. setUp builds a fresh one for every test, and a few tests replace it
     * with a runner wired to a different fake process.
     */
    private IInspectRunner spy = null;

	/**
	 * Fake process behind spy. Tests read its captured stdin to check commands and write into its
	 * response pipes to play the process's output.
	 */
	private FakeSpyProcess fakeSpyProcess;

    /**
     * Builds the runner over a fresh fake, so each test starts with an empty command buffer and
     * new pipes. The executor's addRunnable calls run() directly, so any work the runner submits
     * runs synchronously on the submitting thread; the executor's own run() does nothing.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        this.fakeSpyProcess = new FakeSpyProcess();
        this.spy = new InspectRunner(fakeSpyProcess , 0, new RunnableExecutor() {

			@Override
			public void addRunnable(Runnable runnable) {
				runnable.run();
			}

			@Override
			public void run() { }
        	
        }, -1);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

	/**
	 * Stands in for the child process. getOutputStream collects what the runner writes, while
	 * getInputStream and getErrorStream return the read ends of pipes whose write ends the tests
	 * hold.
	 */
	class FakeSpyProcess extends SystemProcess {
		/**
		 * Collects every command the runner sends. Tests compare its toString(), which decodes
		 * with the platform default charset, so the expected commands are plain ASCII.
		 */
		private final OutputStream outputStream = new ByteArrayOutputStream();
		/**
		 * Write end that feeds the runner's stdout. A test writes raw protocol lines here to play
		 * the process's answers.
		 */
		private final PipedOutputStream stdoutResponseStream = new PipedOutputStream();
		private final PipedOutputStream stderrResponseStream = new PipedOutputStream();
		/**
		 * Read ends, connected in the constructor to the two response streams. They stay null
		 * until the constructor body runs.
		 */
		private PipedInputStream inputStream = null;
		private PipedInputStream errorStream = null;

		public FakeSpyProcess () throws IOException {  
			// The anonymous Process only satisfies the superclass constructor, with an empty
			// argument list. Its accessors return null or 0, and this class overrides the same
			// accessors, so callers get this class's own streams instead.
			super(new Process() {

				@Override
				public int waitFor() throws InterruptedException {
					return 0;
				}

				@Override
				public OutputStream getOutputStream() {
					return null;
				}

				@Override
				public InputStream getInputStream() {
					return null;
				}

				@Override
				public InputStream getErrorStream() {
					return null;
				}

				@Override
				public int exitValue () {
					return 0;
				}

				@Override
				public void destroy () {
				}
			}, new ArrayList<String> ());

			// Connecting each PipedInputStream to its writer makes bytes written through
			// getStdoutResponseStream readable from getInputStream. The pipe buffers 1024 bytes by
			// default, so the short responses here can be written before anything reads them.
			this.inputStream = new PipedInputStream(stdoutResponseStream);
			this.errorStream = new PipedInputStream(stderrResponseStream);
		}

		public OutputStream getStdoutResponseStream () {
			return this.stdoutResponseStream;
		}

		public OutputStream getStderrResponseStream() {
			return this.stderrResponseStream;
		}

		/**
		 * destroy, exitValue and waitFor describe a process that has already finished with code 0
		 * and never blocks. ManuallyKilledFakeSpyProcess overrides waitFor to change that.
		 */
		@Override
		public void destroy() {	}

		@Override
		public int exitValue() {
			return 0;
		}

		@Override
		public InputStream getErrorStream() {
			return this.errorStream;
		}

		@Override
		public InputStream getInputStream() {
			return this.inputStream;
		}

		@Override
		public OutputStream getOutputStream() {
			return this.outputStream;
		}

		@Override
		public int waitFor() throws InterruptedException {
			return 0;
		}
	}
	
	public void testSpyReadyReceived () throws IOException, InterruptedException {
		// spyReady is synchronized because notifyAll needs the checker's monitor, which is also
		// the monitor the test waits on.
		class SpyReadyReceivedChecker implements ITestSpyListener {
			public boolean called = false;
			
			@Override
			public synchronized void spyReady(IInspectRunner inspectRunner) {
				this.called = true;
				notifyAll();
			}

			@Override
			public void spyQuitted(IInspectRunner inspectRunner) {}
		};
		
		SpyReadyReceivedChecker checker = new SpyReadyReceivedChecker();
		this.spy.addSpyListener(checker);
		
		String response = "SSPY:@ready\n";
		// Plays the ready line on stdout. The test expects the runner to parse it and call
		// spyReady.
		this.fakeSpyProcess.getStdoutResponseStream().write("SSPY:@ready\n".getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();
		
		// wait must hold the checker's monitor. The assertion checks the flag rather than whether
		// wait was woken, so a notifyAll that fires before the wait starts only costs the 100 ms
		// timeout.
		synchronized (checker) {
			checker.wait(100); // FIXME: Might be very problematic on slow machines.
		}
		
		Assert.assertTrue(checker.called);
	}

	/**
	 * Builds its own runner because the default fake returns from waitFor at once, so the process
	 * would count as finished before any listener is added.
	 */
	public void testSpyQuittedReceived () throws IOException, InterruptedException {
		class SpyQuittedReceivedChecker implements ITestSpyListener {
			public boolean called = false;

			@Override
			public void spyReady(IInspectRunner inspectRunner) {}

			@Override
			public synchronized void spyQuitted(IInspectRunner inspectRunner) {
				this.called = true;
				notifyAll();
			}
		};
		
		SpyQuittedReceivedChecker checker = new SpyQuittedReceivedChecker();

		// waitFor blocks until doFinish is called. This lets the test choose when the process
		// ends: only after the listener has been registered.
		class ManuallyKilledFakeSpyProcess extends FakeSpyProcess {
			private boolean doFinish = false;

			public ManuallyKilledFakeSpyProcess () throws IOException {
				super();
			}

			public synchronized void doFinish () {
				doFinish = true;
				notifyAll();
			}

			@Override
			public synchronized int waitFor () throws InterruptedException {
				// The loop re-checks the flag, so a spurious wakeup cannot end the wait early.
				// doFinish sets the flag and notifies under the same monitor.
				while (!doFinish) {
					wait();
				}
				return 0;
			}
		}

		ManuallyKilledFakeSpyProcess spyProcess = new ManuallyKilledFakeSpyProcess();
		// Replaces the setUp runner with one over the blocking fake and the same inline executor.
		// The second argument is 1 here and 0 in setUp.
		this.spy = new InspectRunner(spyProcess , 1, new RunnableExecutor() {

			@Override
			public void addRunnable(Runnable runnable) {
				runnable.run();
			}

			@Override
			public void run() { }

		}, -1);


		this.spy.addSpyListener(checker);
		
		// Releases waitFor. The assertion below expects this to lead to spyQuitted.
		spyProcess.doFinish();

		synchronized (checker) {
			checker.wait(100); // FIXME: Might be very problematic on slow machines.
		}
		
		Assert.assertTrue(checker.called);
	}

	/**
	 * listObjects() with no argument sends the bare command with no quoted name. The whole buffer
	 * is compared, so nothing else may have been written since the runner was built, including by
	 * its constructor.
	 */
	public void testListTopLevelObjects () throws IOException {
		this.spy.listObjects();
		
		assertEquals("list objects\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	/**
	 * The parent name is sent wrapped in double quotes.
	 */
	public void testListObjects () throws IOException {
		this.spy.listObjects(":parent");
		
		Assert.assertEquals("list objects \":parent\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testReceivingToplevelObjectList() throws IOException, InterruptedException {
		class ObjectListChecker extends TestSpyEventAdapter {
			public String parent;
			public List<InspectRunner.ObjectData> objects;

			@Override
			public void objectListReceived(String parent, List<InspectRunner.ObjectData> objects, IInspectRunner context) {
				synchronized (this) {
					this.parent = parent;
					this.objects = objects;
					notifyAll();
				}
			}
		}
		
		ObjectListChecker listener = new ObjectListChecker();

		this.spy.addEventListener(listener);

		// The block runs from @startobj to @end. The quoted "" argument gives an empty parent.
		// Each "+" line in between becomes one ObjectData in order, with the text before the tab
		// as its spyName: "+File\tQMenu" gives spyName File.
		String response = "SSPY:@startobj \"\"\n" +
		                  "SSPY:+Address Book\tMainWindow\n" +
		                  "SSPY:+File\tQMenu\n" +
		                  "SSPY:@end\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (listener) {
			listener.wait(100);
		}

		assertEquals("", listener.parent);
		assertEquals(2, listener.objects.size());
		assertEquals("Address Book", listener.objects.get(0).spyName);
		assertEquals("File", listener.objects.get(1).spyName);
	}

	/**
	 * getObjectsExistence sends checkNames with every name quoted and space-separated, in list
	 * order.
	 */
	public void testCheckObjectExistence () throws IOException {
		List<String> objects = new ArrayList<String> ();
		objects.add(":object1");
		objects.add(":object2");

		this.spy.getObjectsExistence(objects);

		Assert.assertEquals("checkNames \":object1\" \":object2\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testObjectExistenceReceived () throws IOException, InterruptedException {
		class ObjectExistenceReceivedChecker extends TestSpyEventAdapter {
			public Map<String, Boolean> objects;

			@Override
			public synchronized void objectExistenceReceived(Map<String, Boolean> objects) {
				this.objects = objects;
				notifyAll();
			}
		}

		ObjectExistenceReceivedChecker checker = new ObjectExistenceReceivedChecker();

		this.spy.addEventListener(checker);

		List<String> objects = new ArrayList<String> ();
		objects.add(":object1");
		objects.add(":object2");
		objects.add(":object3");

		// The request must come before the reply, because the reply below carries only digits and
		// no names.
		this.spy.getObjectsExistence(objects);

		// Each digit is matched by position to the requested names, '1' meaning true and '0'
		// false. "101" therefore gives :object1 true, :object2 false, :object3 true.
		String response = "SSPY:@checked: 101\n";
		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertEquals(3, checker.objects.size());
		Assert.assertEquals(true, checker.objects.get(":object1"));
		Assert.assertEquals(false, checker.objects.get(":object2"));
		Assert.assertEquals(true, checker.objects.get(":object3"));
	}

	/**
	 * listProps with one argument sends the quoted object name only.
	 */
	public void testListProperties () throws IOException {
		this.spy.listProps(":object1");
		
		Assert.assertEquals("list properties \":object1\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	/**
	 * The sub-property is appended as a second quoted argument.
	 */
	public void testListSubProperties () throws IOException {
		this.spy.listProps(":object1", "size");
		
		Assert.assertEquals("list properties \":object1\" \"size\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	/**
	 * Description from SPY Protocol:
	 * 
     *  SSPY:@startprop <ObjectName> <ParentProperty>
     *	SSPY:PropertyName=HasChildren<H>Value...
     *	SSPY:PropertyName=HasChildren<H>Value...
     *  SSPY:@end
	 */
	public void testPropertiesReceived () throws IOException, InterruptedException {
		
		class PropertiesReceivedChecker extends TestSpyEventAdapter {
			public String objectName;
			public String parentProperty;
			public List<InspectRunner.PropertyData> properties;
			public IInspectRunner context;

			@Override
			public synchronized void propertiesListReceived(String objectName, String parent, List<InspectRunner.PropertyData> properties, IInspectRunner context) {
				this.objectName = objectName;
				this.parentProperty = parent;
				this.properties = properties;
				this.context = context;
				
				notifyAll();
			}
		}
		
		PropertiesReceivedChecker checker = new PropertiesReceivedChecker();

		this.spy.addEventListener(checker);

		// Both quoted arguments of @startprop are unquoted before they reach the listener. The
		// first character after '=' is the HasChildren flag and is dropped from the value:
		// "propkeycomplex=+propval" gives name propkeycomplex, hasChildren true, value propval.
		String response = "SSPY:@startprop \":object1\" \"parentProp\"\n" +
		                  "SSPY:propkeycomplex=+propval\n" +
		                  "SSPY:propkeysimple=-propval2\n" +
		                  "SSPY:@end\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();
		
		synchronized (checker) {
			checker.wait(100);
		}
		
		Assert.assertEquals(":object1", checker.objectName);
		Assert.assertEquals("parentProp", checker.parentProperty);
		// The context passed to listeners is the runner that parsed the reply.
		Assert.assertEquals(this.spy, checker.context);
		Assert.assertEquals(2, checker.properties.size());
		Assert.assertEquals(true, checker.properties.get(0).hasChildren);
		Assert.assertEquals("propkeycomplex", checker.properties.get(0).name);
		Assert.assertEquals("propval", checker.properties.get(0).value);
		Assert.assertEquals(false, checker.properties.get(1).hasChildren);
		Assert.assertEquals("propkeysimple", checker.properties.get(1).name);
		Assert.assertEquals("propval2", checker.properties.get(1).value);
	}

	public void testObjectNameWithBackslash () throws Exception {
		class PropertiesReceivedChecker extends TestSpyEventAdapter {
			public String objectName;
			public List<InspectRunner.PropertyData> properties;
			public IInspectRunner context;

			@Override
			public synchronized void propertiesListReceived(String objectName, String parent, List<InspectRunner.PropertyData> properties, IInspectRunner context) {
				this.objectName = objectName;
				this.properties = properties;
				this.context = context;

				notifyAll();
			}
		}
		
		PropertiesReceivedChecker checker = new PropertiesReceivedChecker();

		this.spy.addEventListener(checker);

		// On the wire this is @startprop "a\\". The doubled backslash inside the quotes unescapes
		// to one, giving a\. The missing parent argument is accepted, and the empty block yields
		// an empty list, not null.
		String response = "SSPY:@startprop \"a\\\\\"\n" +
		                  "SSPY:@end\n";
		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertEquals("a\\", checker.objectName);
		Assert.assertEquals(this.spy, checker.context);
		Assert.assertEquals(0, checker.properties.size());
	}

	public void testObjectNameWithDoubleQuote () throws Exception {
		class PropertiesReceivedChecker extends TestSpyEventAdapter {
			public String objectName;
			public List<InspectRunner.PropertyData> properties;
			public IInspectRunner context;

			@Override
			public synchronized void propertiesListReceived(String objectName, String parent, List<InspectRunner.PropertyData> properties, IInspectRunner context) {
				this.objectName = objectName;
				this.properties = properties;
				this.context = context;

				notifyAll();
			}
		}
		
		PropertiesReceivedChecker checker = new PropertiesReceivedChecker();

		this.spy.addEventListener(checker);

		// On the wire the argument is "\"". The escaped quote does not close the quoted argument,
		// so the object name is a single double quote.
		String response = "SSPY:@startprop \"\\\"\"\n" +
		                  "SSPY:@end\n";
		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertEquals("\"", checker.objectName);
		Assert.assertEquals(this.spy, checker.context);
		Assert.assertEquals(0, checker.properties.size());
	}

	/**
	 * The object name is quoted, as in the other list commands.
	 */
	public void testListMethods () throws IOException {
		this.spy.listMethods(":object1");
		
		Assert.assertEquals("list methods \":object1\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testMethodsReceived () throws IOException, InterruptedException {
		class MethodsReceivedChecker extends TestSpyEventAdapter {
			public String objectName;
			public List<String> methods;
			public IInspectRunner context;

			@Override
			public synchronized void methodsListReceived(String objectName, List<String> methods, IInspectRunner context) {
				this.objectName = objectName;
				this.methods = methods;
				this.context = context;

				notifyAll();
			}
		}

		MethodsReceivedChecker checker = new MethodsReceivedChecker();

		this.spy.addEventListener(checker);

		// Each line between @startmeth and @end reaches methodsListReceived as one plain string,
		// with the SSPY: prefix removed and order kept.
		String response = "SSPY:@startmeth \":object1\"\n" +
		                  "SSPY:void foo(String a)\n" +
		                  "SSPY:bool bar(int b)\n" +
		                  "SSPY:@end\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();
		
		synchronized (checker) {
			checker.wait(100);
		}
		
		Assert.assertEquals(":object1", checker.objectName);
		Assert.assertEquals(this.spy, checker.context);
		Assert.assertEquals(2, checker.methods.size());
		Assert.assertEquals("void foo(String a)", checker.methods.get(0));
		Assert.assertEquals("bool bar(int b)", checker.methods.get(1));
	}

	/**
	 * An extended method row of 10 fields holds one argument (flags, type, name at 6 to 8).
	 */
	public void testMethodInfoWithOneArgumentReceived () throws IOException, InterruptedException {
		class MethodInfoChecker extends TestSpyEventAdapter {
			public List<IInspectRunner.MethodInfo> methods;

			@Override
			public synchronized void methodInfoListReceived(String objectName, List<IInspectRunner.MethodInfo> methods, IInspectRunner context) {
				this.methods = methods;
				notifyAll();
			}
		}

		MethodInfoChecker checker = new MethodInfoChecker();
		this.spy.addEventListener(checker);
		// ToolsFactory keeps capabilities in static state shared by all tests. The test swaps in
		// InspectorExtendedMethodList and expects @startmeth rows to arrive through
		// methodInfoListReceived. The finally block restores the old value, so a failed write
		// cannot leak the setting into later tests.
		ToolsCapabilities oldCapabilities = ToolsFactory.getToolsCapabilities();
		ToolsFactory.setToolsCapabilities(new ToolsCapabilities("InspectorExtendedMethodList", 5));
		try {
			// Split on tabs, the row gives ten fields: QWidget, 0, empty, void, empty, resize,
			// empty, int, w and a trailing empty one. So it holds exactly one argument, whose name
			// w ends up as the pair's second element.
			String response = "SSPY:@startmeth \":object1\"\n" +
			                  "SSPY:QWidget\t0\t\tvoid\t\tresize\t\tint\tw\t\n" +
			                  "SSPY:@end\n";
			this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
			this.fakeSpyProcess.getStdoutResponseStream().flush();

			synchronized (checker) {
				checker.wait(100);
			}
		} finally {
			ToolsFactory.setToolsCapabilities(oldCapabilities);
		}

		// Asserting after the restore is fine, because the callback has already stored the parsed
		// list.
		Assert.assertEquals(1, checker.methods.size());
		Assert.assertEquals(1, checker.methods.get(0).arguments.size());
		Assert.assertEquals("w", checker.methods.get(0).arguments.get(0).second);
	}

	public void testRetrieve () throws IOException {
		Collection<String> props = new ArrayList<String> ();
		props.add("text");
		props.add("size");
		// retrieve quotes the object name but writes each property name bare, space-separated, in
		// collection order.
		this.spy.retrieve(":object1", props);

		Assert.assertEquals("retrieve \":object1\" text size\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testRetrieveReceived () throws IOException, InterruptedException {
		class RetrieveReceivedChecker extends TestSpyEventAdapter {
			public List<InspectRunner.PropertyAttributes> properties;

			@Override
			public synchronized void retrieveListReceived(List<InspectRunner.PropertyAttributes> propertyAttributes) {
				this.properties = propertyAttributes;
				notifyAll();
			}
		}

		RetrieveReceivedChecker checker = new RetrieveReceivedChecker();

		this.spy.addEventListener(checker);

		// Each row is path=value, then a tab, then the type. The path splits at the dot into
		// parent and name, and a path without a dot gets parent "". For example,
		// "font.size=12\tint" gives parent font, name size, value 12, type int.
		String response = "SSPY:@startretrieve\n" +
		                  "SSPY:animated=true\tbool\n" +
		                  "SSPY:font.size=12\tint\n" +
		                  "SSPY:@end\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertEquals(2, checker.properties.size());
		Assert.assertEquals("animated", checker.properties.get(0).name);
		Assert.assertEquals("", checker.properties.get(0).parent);
		Assert.assertEquals("bool", checker.properties.get(0).type);
		Assert.assertEquals("true", checker.properties.get(0).value);
		Assert.assertEquals("size", checker.properties.get(1).name);
		Assert.assertEquals("font", checker.properties.get(1).parent);
		Assert.assertEquals("int", checker.properties.get(1).type);
		Assert.assertEquals("12", checker.properties.get(1).value);
	}

	public void testGrabWindow() throws IOException, InterruptedException {
		class AboutToGrabWindowChecker extends TestSpyEventAdapter {
			public boolean called = false;

			@Override
			public synchronized void aboutToGrabWindow() {
				this.called = true;
				notifyAll();
			}
		}

		AboutToGrabWindowChecker checker = new AboutToGrabWindowChecker();

		this.spy.addEventListener(checker);
		// No response is written, so the test expects aboutToGrabWindow to be triggered just by
		// sending the command. Both arguments are quoted.
		this.spy.grabWindow(":object1", "/file");

		Assert.assertEquals("grabWindow \":object1\" \"/file\"\n", this.fakeSpyProcess.getOutputStream().toString());

		synchronized (checker) {
			checker.wait(100);
		}
		
		Assert.assertTrue(checker.called);
	}

	public void testPixmapReceived () throws IOException, InterruptedException {
		class PixmapReceivedChecker extends TestSpyEventAdapter {
			public boolean called = false;

			@Override
			public synchronized void pixmapReceived() {
				this.called = true;
				notifyAll();
			}
		}

		PixmapReceivedChecker checker = new PixmapReceivedChecker();

		this.spy.addEventListener(checker);

		// A bare @pixmap line triggers pixmapReceived, which has no arguments.
		String response = "SSPY:@pixmap\n";
		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}
		
		Assert.assertTrue(checker.called);
	}

	public void testGrabWindowFailed () throws IOException, InterruptedException {
		class GrabWindowFailedChecker extends TestSpyEventAdapter {
			public boolean called = false;

			@Override
			public synchronized void grabWindowFailed(String objName, String errorMsg, IInspectRunner context) {
				this.called = true;
				notifyAll();
			}
		}

		GrabWindowFailedChecker checker = new GrabWindowFailedChecker();

		this.spy.addEventListener(checker);

		// Object name and error message are separated by a tab. Only the fact that the callback
		// fired is checked.
		String response = "SSPY:@grabwindowfailed problematicObject\terrorMessage\n";
		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertTrue(checker.called);
	}

	public void testConvertName() throws IOException {
		// The numeric argument is appended unquoted after the quoted name.
		this.spy.convertName(":object1", 0);

		Assert.assertEquals("convertName \":object1\" 0\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testConvertNameReceived () throws IOException, InterruptedException {
		class ConvertedNameReceivedChecker extends TestSpyEventAdapter {
			public String convertedName;

			@Override
			public synchronized void convertedNameReceived(String convertedName) {
				this.convertedName = convertedName;
				notifyAll();
			}
		}

		ConvertedNameReceivedChecker checker = new ConvertedNameReceivedChecker();

		this.spy.addEventListener(checker);

		// After @converted the wire holds backslash-escaped quotes without enclosing quotes. The
		// listener gets them unescaped: {a=\"b\" c=\"d\"} becomes {a="b" c="d"}.
		String response = "SSPY:@converted {a=\\\"b\\\" c=\\\"d\\\"}\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertEquals("{a=\"b\" c=\"d\"}", checker.convertedName);
	}

	public void testSymbolicName() throws IOException {
		// The reverse of @converted: the inner quotes are backslash-escaped, then the whole
		// argument is wrapped in quotes.
		this.spy.symbolicName("{a=\"b\" c=\"d\"}");

		Assert.assertEquals("symbolicName \"{a=\\\"b\\\" c=\\\"d\\\"}\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testSymbolicNameReceived() throws IOException, InterruptedException {
		class SymbolicNameReceivedChecker extends TestSpyEventAdapter {
			public String symbolicName;
			public String realName;

			@Override
			public synchronized void symbolicNameReceived(String symbolicName, String realName) {
				this.symbolicName = symbolicName;
				this.realName = realName;
				notifyAll();
			}
		}

		SymbolicNameReceivedChecker checker = new SymbolicNameReceivedChecker();

		this.spy.addEventListener(checker);

		// The "symbolicname: " and "realname: " prefixes are stripped. The bare quotes on the
		// realname line pass through unchanged.
		String response = "SSPY:@symbolicnamestart\n" +
		                  "SSPY:symbolicname: :object1\n" +
		                  "SSPY:realname: {a=\"b\" c=\"d\"}\n" +
		                  "SSPY:@end\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertEquals(":object1", checker.symbolicName);
		Assert.assertEquals("{a=\"b\" c=\"d\"}", checker.realName);
	}

	public void testPick() throws IOException {
		// The runner from setUp was built with 0, yet it sends "pick 1". The one built below with
		// 1 sends the same, so that argument does not change this command.
		this.spy.pick();
		Assert.assertEquals("pick 1\n", this.fakeSpyProcess.getOutputStream().toString());

		// A fresh fake gives an empty buffer. Without it, the second assertion would see "pick
		// 1\npick 1\n".
		this.fakeSpyProcess = new FakeSpyProcess();

		this.spy = new InspectRunner(this.fakeSpyProcess, 1, new RunnableExecutor() {

			@Override
			public void addRunnable(Runnable runnable) {
				runnable.run();
			}

			@Override
			public void run() { }

		}, -1);

		this.spy.pick();

		Assert.assertEquals("pick 1\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testPickedObjectReceived () throws IOException, InterruptedException {
		class PickedReceivedChecker extends TestSpyEventAdapter {
			public IInspectRunner context;
			public InspectRunner.ObjectData pickedObject;
			public String parent;
			public List<InspectRunner.ObjectData> objects;

			@Override
			public synchronized void picked(IInspectRunner context, InspectRunner.ObjectData pickedObject) {
				this.context = context;
				this.pickedObject = pickedObject;
				notifyAll();
			}

			@Override
			public synchronized void objectListReceived(String parent, List<InspectRunner.ObjectData> objects, IInspectRunner context) {
				this.parent = parent;
				this.objects = objects;
			}
		}

		PickedReceivedChecker checker = new PickedReceivedChecker();

		this.spy.addEventListener(checker);

		// The line has a '+', then the real name and type separated by a tab. The test expects
		// this one line to produce both picked and an objectListReceived with parent "" and one
		// object. Only picked calls notifyAll, so the wait ends on that callback.
		String response = "SSPY:@picked: +{a='b' c='d'}\tQLineEdit\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (checker) {
			checker.wait(100);
		}

		Assert.assertEquals(this.spy, checker.context);
		Assert.assertEquals("{a='b' c='d'}", checker.pickedObject.realName);
		Assert.assertEquals("QLineEdit", checker.pickedObject.type);
		Assert.assertEquals("", checker.parent);
		Assert.assertEquals(1, checker.objects.size());
	}

	public void testPickStop () throws IOException {
		// pickStop sends cancelPick, with no arguments.
		this.spy.pickStop();
		Assert.assertEquals("cancelPick\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testRetrieveTable () throws IOException {
		// The object name and the file path are each quoted.
		this.spy.retrieveTable(":tableobj", "/tmp/filename.tmp");

		assertEquals("retrieveTable \":tableobj\" \"/tmp/filename.tmp\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testReceivingTableData () throws IOException, InterruptedException {
		class TableChecker extends TestSpyEventAdapter {
			public int callCount = 0;
			public String objectName;
			public String fileName;

			@Override
			public void retrieveTableReceived(String objectName, String fileName, IInspectRunner context) {
				// The check inside the listener asserts this is the first delivery. The final
				// callCount check requires exactly one.
				assertEquals(0, callCount);

				synchronized (this) {
					++callCount;

					this.objectName = objectName;
					this.fileName = fileName;
					notifyAll();
				}
			}
		}

		TableChecker listener = new TableChecker();

		this.spy.addEventListener(listener);

		// Both quoted arguments are unquoted before they reach retrieveTableReceived.
		String response = "SSPY:@retrieveTable \":tableobj\" \"/tmp/filename\"\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (listener) {
			listener.wait(100);
		}

		assertEquals(1, listener.callCount);
		assertEquals(":tableobj", listener.objectName);
		assertEquals("/tmp/filename", listener.fileName);
	}

	public void testParent () throws IOException {
		this.spy.parent(":childobj");

		assertEquals("parent \":childobj\"\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testReceivingParent () throws IOException, InterruptedException {
		class ParentChecker extends TestSpyEventAdapter {
			public int callCount = 0;
			public String childName;
			public InspectRunner.ObjectData parent;

			@Override
			public void parentReceived(String baseObjectName, InspectRunner.ObjectData parentObject, IInspectRunner context) {
				assertEquals(0, callCount);

				synchronized (this) {
					++callCount;

					this.childName = baseObjectName;
					this.parent = parentObject;
					notifyAll();
				}
			}
		}

		ParentChecker listener = new ParentChecker();

		this.spy.addEventListener(listener);

		// After @parent come "pass" and the child name, then the tab-separated real name, spy name
		// and type of the parent ObjectData.
		String response = "SSPY:@parent pass :childobj\t{parent as realname}\tPar.Ent\tQString\n";

		this.fakeSpyProcess.getStdoutResponseStream().write(response.getBytes("UTF-8"));
		this.fakeSpyProcess.getStdoutResponseStream().flush();

		synchronized (listener) {
			listener.wait(100);
		}

		assertEquals(1, listener.callCount);
		assertEquals(":childobj", listener.childName);
		assertEquals("{parent as realname}", listener.parent.realName);
		assertEquals("Par.Ent", listener.parent.spyName);
		assertEquals("QString", listener.parent.type);
	}

	public void testTerminate () throws IOException {
		// terminate sends exit, with no arguments.
		this.spy.terminate();

		assertEquals("exit\n", this.fakeSpyProcess.getOutputStream().toString());
	}

	public void testEscape() {
		// Plain ASCII is left unchanged.
		assertEquals("abc", InspectRunner.escape("abc"));
		// Each of ä, ö and ü becomes \x followed by two lowercase hex digits; ä is U+00E4, so it
		// becomes \xe4.
		assertEquals("\\xe4\\xf6\\xfc", InspectRunner.escape("äöü"));
		// Tab, newline, backslash and quote become two-character escapes. The expected text is
		// backslash-t, backslash-n, two backslashes, backslash-quote.
		assertEquals("\\t\\n\\\\\\\"", InspectRunner.escape("\t\n\\\""));
		assertEquals("\\u03b6\\u211c\\u2713", InspectRunner.escape("\u03b6\u211c\u2713"));
	}

	/**
	 * unescape is checked on the same pairs as testEscape in reverse, so each of these inputs
	 * round-trips exactly.
	 */
	public void testUnescape() {
		assertEquals("abc", InspectRunner.unescape("abc"));
		assertEquals("äöü", InspectRunner.unescape("\\xe4\\xf6\\xfc"));
		assertEquals("\t\n\\\"", InspectRunner.unescape("\\t\\n\\\\\\\""));
		assertEquals("\u03b6\u211c\u2713", InspectRunner.unescape("\\u03b6\\u211c\\u2713"));
	}
}
