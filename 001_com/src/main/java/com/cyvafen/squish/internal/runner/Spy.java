/*
 * Turns the text lines a spy process sends into listener events, and turns the inspection requests
 * made on this object into command lines for that process. handleLine reads each line that starts
 * with "SSPY:". An "@start…" marker sets currContext and a fresh list. The data lines that follow
 * are parsed into that list, and "@end" hands the list to a new SpyEventDispatcher and clears the
 * state. One-line replies such as "@picked:", "@parent" or "@checked:" are answered at once.
 * Listener changes and event deliveries are all queued on runnableExecutor, so they run in the
 * order they were produced. Outgoing names are encoded with escape, and incoming names are decoded
 * with unescape.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.model.spy.ISpy;
import com.cyvafen.squish.model.spy.ITestSpyEventListener;
import com.cyvafen.squish.model.spy.ITestSpyListener;
import com.cyvafen.squish.model.spy.SpyObject;
import com.cyvafen.squish.model.spy.SpyObjectProperty;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.IEventDispatcher;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * AUTUnderTest connects to the Spy to get object data. This class receives data
 * and notifies listeners.
 */
public class Spy extends AbstractTestRunner implements ISpy {

	/**
	 * This class contains all the properties that can be queried with the
	 * Retrieve command.
	 */
	public static class PropertyAttributes {
		/**
		 * Dotted path of the enclosing property, or an empty string for a top-level property;
		 * handleLine fills all four fields from one "name=value<TAB>type" line.
		 */
		public String parent;
		public String name;
		public String type;
		public String value;

		// absolute name of the property
		public String absname() {
			// Joins parent and name with a dot, so parent "font.style" and name "bold" give
			// "font.style.bold", and an empty or null parent gives just "bold".
			if (parent == null || parent.equals(""))
				return name;
			else
				return parent + "." + name;
		}
	}

	private List<String> objectNames;

	/**
	 * Receivers of the data replies (object lists, properties, picks and so on); it is only
	 * changed and read inside runnables queued on runnableExecutor, apart from
	 * notifyAboutToGrabWindow.
	 */
	private final IEventDispatcher<ITestSpyEventListener> spyListeners = new EventDispatcher<ITestSpyEventListener>();

	/**
	 * Receivers of the spy's lifecycle events, spyReady and spyQuitted.
	 */
	private final IEventDispatcher<ITestSpyListener> spyStateListeners = new EventDispatcher<ITestSpyListener>();

	/**
	 * Naming-scheme number fixed at construction; pick sends it to the spy and getNamingScheme
	 * reports it.
	 */
	private final int namingScheme;

	/**
	 * This enum is used to distinguish which of the sub-commands
	 * was run.
	 */
	enum Context
	{
		Objects,
		Properties,
		Methods,
		Retrieve,
		SymbolicName
	}

	private Context currContext;
	/**
	 * The name of the object currently inspected.  It is the symbolic
	 * name in symbolic naming scheme and real name in real naming scheme.
	 */
	private String    currObjectName;
	/**
	 * The symbolic name of the object currently inspected.
	 */
	private String    currSymbolicName;
	/**
	 * The real name of the object currently inspected.
	 */
	private String    currRealName;
	// Depending on the value of currContext, one of these will be
	// filled/active:
	private List<SpyObject>             currObjectList     = null;
	private String                      currPropertyName;
	private List<SpyObjectProperty>     currPropertiesList = null;
	private List<String>                currMethodsList    = null;
	private List<Spy.PropertyAttributes>currRetrieveList   = null;

	/**
	 * Parses a double-quoted representation
	 * @param str the string to parse from
	 * @return a string array with two elements: the first element is the
	 * 		  content of the parsed quotes, the second part is the remaining
	 * 		  data that was not parsed. If no quotes were found, elements will be empty
	 */
	private String[] findNextName(String str) {
		// Takes the text after the first quote up to the next quote that has no backslash before
		// it, so for the text "a \"x\\\"y\" \"z\"" it gives the content between the first pair of
		// quotes plus the rest, which a second call parses for "z".
		int pos1 = str.indexOf('"');
		if (pos1 > -1) {
			int pos2 = unescapedIndexOf(str, '"', pos1+1);
			return new String[] {
									str.substring(pos1+1, pos2),
									str.substring(pos2+1)
								};
		}else{
			// A string with no quote gives two empty strings, so callers get an empty name instead
			// of an exception.
			return new String[] {"",""};
		}
	}

	/** Attempts to parse data from the Spy and notifies listeners.
	 * @see AbstractTestRunner#handleLine
	 */
	@Override
	protected boolean handleLine(byte[] buf, int len) {

		// check if the data can be a SSPY log line
		if (!(new String(buf, 0, 5).startsWith("SSPY:")))
			return false;

		// create a string with the properly decoded chars, skip the initial "SSPY:" (5 bytes)
		String str = Utils.createStringFromUtf8(buf, 5, len-5);
		// After the five-byte prefix, a line starting with '@' is a control marker or a one-line
		// reply, a line starting with "Error " is logged as severe, and anything else is a data
		// line for the open block.
		if (str.startsWith("@")) {
			if (str.startsWith("@ready")) { // inspector tells us that it's ready
				// The IDE capabilities are sent before listeners hear spyReady, so the spy has
				// them before any request a listener issues in response; a failed send is only
				// logged and readiness is still reported.
				if (ToolsFactory.getToolsCapabilities().hasCapability(
				        ToolsCapabilities.Capability.InspectorIDECapabilities)) {
					try {
						sendIDECapabilities();
					} catch (IOException e) {
						Logging.logException(e);
					}
				}
				notifySpyReady();

			} else if (str.startsWith("@startobj")) { // Objects list start

				// The object name is everything between the first and the last quote on the line,
				// so quotes inside the name do not cut it short.
				currContext = Context.Objects;
				int pos1 = str.indexOf('"');
				int pos2 = str.lastIndexOf('"');
				currObjectList = new ArrayList<SpyObject>();
				currObjectName = unescape(str.substring(pos1+1, pos2));

			} else if (str.startsWith("@startprop")) {// Properties list start

				// "@startprop \"obj\" \"font\"" sets currObjectName to the unescaped "obj" and
				// currPropertyName to "font"; a line with a single quoted name leaves the property
				// name empty.
				currContext = Context.Properties;
				String[] tmp = findNextName(str);
				String[] tmp2 = findNextName(tmp[1]);
				currPropertiesList = new ArrayList<SpyObjectProperty>();
				currObjectName = unescape(tmp[0]);
				currPropertyName = tmp2[0];

			} else if (str.startsWith("@startmeth")) {// Methods list start

				// Only the object name is read; each following data line becomes one method entry.
				currContext = Context.Methods;
				String[] tmp = findNextName(str);
				currMethodsList = new ArrayList<String>();
				currObjectName = unescape(tmp[0]);

			} else if (str.startsWith("@startretrieve")) { // retrieve data start

				// Retrieve blocks carry no object name; every attribute line names its own
				// property path.
				currContext = Context.Retrieve;
				currRetrieveList = new ArrayList<Spy.PropertyAttributes>();

			} else if (str.startsWith("@pixmap")) {	// grabWindow operation was succesful

				notifyPixmapReceived();

			} else if (str.startsWith("@grabwindowfailed")) {	// grabWindow operation failed

				notifyGrabWindowFailed();

			} else if (str.startsWith("@retrieveTable fail")) {	// retrieveTable operation failed

				// This test must stay ahead of the plain "@retrieveTable" test, because a failure
				// line also starts with that prefix.
				notifyRetrieveTableFailed();

			} else if (str.startsWith("@retrieveTable")) {	// retrieveTable operation was succesful

                // Success line with two quoted fields, the object name and then the file name,
                // both unescaped before dispatch.
                String[] tmp = findNextName(str);
                String[] tmp2 = findNextName(tmp[1]);
                notifyRetrieveTableReceived(unescape(tmp[0]), unescape(tmp2[0]));

			} else if (str.startsWith("@parent pass")) {// parent operation was succesful

				// The search for a space starts at index 8, past the space inside "@parent pass",
				// so it finds the space after "pass"; what follows is four tab-separated fields:
				// input object, parent name, display name and parent type.
				String tmp = str.substring(str.indexOf(' ', 8)+1);
				String[] tmps = tmp.split("\t", 4);
				String inputObjName = unescape(tmps[0]);
				String parentName = unescape(tmps[1]);
				String parentDisplayName = unescape(tmps[2]);
				boolean hasGuiFeedback = false;
				// determine if highlighting is possible for the object
				if (parentDisplayName.length() > 0
						&& ToolsFactory.getToolsCapabilities().hasCapability(
								ToolsCapabilities.Capability.HighlightObject)) {
					// With highlighting available, the first character of the display name is a
					// flag, where 'H' means the parent can be highlighted, so "Hdialog" gives
					// feedback true and display name "dialog".
					char ch = parentDisplayName.charAt(0);
					hasGuiFeedback = (ch == 'H');
					parentDisplayName = parentDisplayName.substring(1);  // skip the first char for normal operation
				}else{
					hasGuiFeedback = false;
				}
				String parentTypeName = unescape(tmps[3]);

				// An empty parent name means the object has no parent, and listeners receive null
				// in place of a SpyObject.
				if (!parentName.equals(""))
					notifyParentReceived(inputObjName, new SpyObject(this,
							parentDisplayName, parentTypeName, "", parentName,
							hasGuiFeedback));
				else
					notifyParentReceived(inputObjName, null);
			} else if (str.startsWith("@parent fail")) { // parent operation failed

				// Everything after the space that follows "fail" is passed on unchanged as the
				// reason text.
				String tmp = str.substring(str.indexOf(' ', 8)+1);
				notifyParentFailed(tmp);
			} else if (str.startsWith("@converted")) {// obj name conversion passed

				// The converted name is everything after the first space, unescaped.
				String obj = unescape(str.substring( str.indexOf(' ') + 1 ));
				notifyConvertedNameReceived(obj);

			} else if (str.startsWith("@picked:")) {// A user has picked an object

				// A pick is delivered twice: first as a one-element object list through
				// objectsReceived, then as a "picked" event carrying the same SpyObject.
				currObjectName = "";
				currObjectList = new ArrayList<SpyObject>();
				int pos2 = 1;
				boolean hasGuiFeedback = false;
				// determine if highlighting is possible for the object
				str = str.substring(9);
				char ch = str.charAt(0);
				if (ToolsFactory.getToolsCapabilities().hasCapability(
						ToolsCapabilities.Capability.HighlightObject)) {
					// With highlighting available, the second character is the 'H' flag and the
					// name starts at index 2, so "+Hdialog\tQDialog" gives name "dialog", type
					// "QDialog" and feedback true; without it the name starts at index 1.
					pos2 = 2;					// increase start by one to skip parsing char
					char highlightFlag = str.charAt(1);		// if startchar is '-', second char is the capability char
					hasGuiFeedback = (highlightFlag == 'H');
				}
				else 						// skip old parsing char
					hasGuiFeedback = false;
				int tabPos1 = str.indexOf('\t');
				String name = unescape(str.substring(pos2, tabPos1));
				String type = str.substring(tabPos1+1);
				SpyObject o = new SpyObject(this, null, type, currObjectName,
						name, hasGuiFeedback);
				// A leading '-' gives the object an empty child list up front.
				if( ch =='-')	// either no children, or unknown
				  o.setChildren(new ArrayList<SpyObject>(0));

				currObjectList.add(o);
				// The objectsReceived dispatcher copies the list reference at this point, so
				// clearing the field just after does not empty what listeners receive, and it is
				// queued before the picked event.
				notifyObjectsReceived();
				currObjectName = "";
				currObjectList = null;
				SpyEventDispatcher dispatcher = new SpyEventDispatcher();
				dispatcher.EVENT = "picked";
				dispatcher.pickedObject = o;
				runnableExecutor.addRunnable(dispatcher);
			}
			else if (str.startsWith("@symbolicnamestart"))
			{
				// We're now inside the data for one of
				// symbolicname's sub-commands.
				currContext = Context.SymbolicName;
			}
			else if(str.startsWith("@end")) {	// Block ended

				// Each branch queues the event for the block that just ended and then drops the
				// list reference, so the next "@start…" begins with a new list.
				if (currContext == Context.Objects) { // Objects list end

					notifyObjectsReceived();
					currObjectList = null;
					currContext = null;

				} else if (currContext == Context.Properties) { // Properties list end

					notifyPropertiesReceived();
					currPropertiesList = null;
					currContext = null;

				} else if (currContext == Context.Methods) { // Methods list end

					notifyMethodsReceived();
					currMethodsList = null;
					currContext = null;

				} else if (currContext == Context.Retrieve) { // Retrieve data end

					notifyRetrieveReceived();
					currRetrieveList = null;
					currContext = null;

                }
                else if(currContext == Context.SymbolicName) { //symbolicName data end
			        // The dispatcher copies both names before they are cleared, and a name that
			        // never arrived in the block is reported as null.
			        notifySymbolicNameReceived();
					currSymbolicName = null;
					currRealName     = null;
					currContext      = null;
				} else { // Unexpected @end without start
					// An "@end" with no open block is only logged, and the state stays as it was.
					Logging.log().log(Level.SEVERE, "@end without context");
				}
			}
			else if (str.startsWith("@checked: "))	// Checked file exists
			{

				// Each character of the reply is one flag in the order names were sent; names
				// ["b","a"] and reply "10" give {a=false, b=true}, sorted by the TreeMap, with a
				// repeated name keeping its last flag.
				String info = unescape(str.substring(10));
				Map<String, Boolean> result = new TreeMap<String, Boolean>();
				for (final String objectName : objectNames) {
					if (info.charAt(0) == '1')
						result.put(objectName, true);
					else
						result.put(objectName, false);
					info = info.substring(1);
				}
				notifyObjectExistenceReceived(result);
			}
			else if (str.startsWith("@highlightObject pass"))	// highlightObject operation passed
			{
				notifyHighlightObjectSucceeded();
			}
			else if (str.startsWith("@highlightObject fail")) 	// highight operation failed
			{
				// "@highlightObject" is 16 characters, so the search from index 17 skips the space
				// before "fail" and finds the one after it; the error message is the second
				// tab-separated field of the rest.
				String tmp = str.substring(str.indexOf(' ', 17)+1);
				String[] tmps = tmp.split("\t", 2);
				String errorMsg = unescape(tmps[1]);
				notifyHighlightObjectFailed(errorMsg);
			} else {
				Logging.log().warning("SPY: '"+str+"'");
			}
		} else if (str.startsWith("Error ")) {
			// Error lines are logged only and do not change currContext, so an open block stays
			// open.
			Logging.log().log(Level.SEVERE, str);
		} else {

			// This is response data for the preceding command

			if (currContext == Context.Objects) {
				SpyObject o;

				// An object line is a children marker, an optional 'H' flag when highlighting is
				// available, then name, tab and type; for example "-Hbutton\tQPushButton" gives
				// name "button", type "QPushButton", feedback true and an empty child list.
				char ch = str.charAt(0);
				int posStart = 1;
				boolean hasGuiFeedback;
				// determine if highlighting is possible for the object
				if (ToolsFactory.getToolsCapabilities().hasCapability(
						ToolsCapabilities.Capability.HighlightObject)) {
					posStart = 2;
					char highlightFlag = str.charAt(1);		// if startchar is '-', second char is the capability char
					hasGuiFeedback = (highlightFlag == 'H');
				}
				else
					hasGuiFeedback = false;

				int tabPos1 = str.indexOf('\t');

				// no index found (tabPos1 == -1), or the index
				// is beyond valid ranges
				if (tabPos1 <= posStart || tabPos1 > str.length() - 1) {
					Logging.log().log(Level.WARNING, "Incorrect format in object list: '"+str+"'");
					return true;
				}
				String name = unescape(str.substring(posStart, tabPos1));
				String type = unescape(str.substring(tabPos1+1));
				o = new SpyObject(this, name, type, currObjectName, hasGuiFeedback);
				if(ch == '-') //no children or unknown
				   o.setChildren(new ArrayList<SpyObject>(0));
				// An object equal to one already in the list is not added again.
				if (!currObjectList.contains(o))
					currObjectList.add(o);

			} else if (currContext == Context.Properties) {
				SpyObjectProperty p;

				// A property line is "key=" followed by a children flag and the value, so
				// "font=+QFont" gives key "font", hasChildren true and value "QFont"; the guard
				// needs at least the flag character after '='.
				int tabPos1 = str.indexOf('=');
				// no index found (==-1), or the index
				// is beyond valid ranges
				if (tabPos1 <= 0 || tabPos1 > str.length() - 2) {
					Logging.log().log(Level.WARNING, "Incorrect format in properties list: '"+str+"'");
					return true;
				}

				p = new SpyObjectProperty();
				p.key = str.substring(0, tabPos1);
				p.value = unescape(str.substring(tabPos1 + 2));
				p.parent = currPropertyName;
				p.hasChildren = (str.charAt(tabPos1+1) == '+');
				p.obj = currObjectName;
				currPropertiesList.add(p);

			} else if (currContext == Context.Methods) {
				// Every data line in a methods block is one method signature, stored unescaped.
				currMethodsList.add(unescape(str));

			} else if (currContext == Context.Retrieve) {
				PropertyAttributes p;

				// An attribute line is "path=value<TAB>type", and the tab is searched only after
				// the '=', so "font.bold=true\tbool" gives parent "font", name "bold", value
				// "true" and type "bool".
				int tabPos1 = str.indexOf('=');
				int tabPos2 = str.indexOf('\t', tabPos1);

				// no index found (==-1), or the index
				// is beyond valid ranges
				if (tabPos1 <= 0 || tabPos1 > str.length() - 1
						|| tabPos2 <= 0 || tabPos2 > str.length() - 1) {
					Logging.log().log(Level.WARNING, "Incorrect format in properties list: '"+str+"'");
					return true;
				}

				p = new PropertyAttributes();
				String fullname = str.substring(0, tabPos1);
				// Where the last dot in fullname is, that is also
				// where the parent is separated from the name of
				// this property.
				int lastdot = fullname.lastIndexOf('.');
				if (lastdot == -1) {
					// No parent, so just name of the property.
					p.parent = "";
					p.name = fullname;
				}else{
					p.parent = fullname.substring(0, lastdot);
					p.name = fullname.substring(lastdot + 1, tabPos1);
				}
				p.value = unescape(str.substring(tabPos1 + 1, tabPos2));
				p.type = str.substring(tabPos2 + 1);
				currRetrieveList.add(p);
			}
			else if(currContext == Context.SymbolicName) {
				// Either line may come in any order; each overwrites its field until "@end"
				// dispatches and clears both.
				if(str.startsWith("symbolicname: "))
				{
					currSymbolicName = unescape(str.substring(str.indexOf(" ") + 1));
				}
				else if(str.startsWith("realname: "))
				{
					currRealName     = unescape(str.substring(str.indexOf(" ") + 1));
				}
				else
				{	 // We have coding error
					Logging.log().warning("Unexpected data while getting symbolic name: " + str);
				}
			}
			else {
				// Debug message.
				Logging.log().fine("SPY: '"+str+"'");
			}
		}

		// Every line carrying the prefix counts as handled, including malformed data lines that
		// were only logged.
		return true;
	}

	/**
	 * The exit listener is registered here, so every constructed Spy reports spyQuitted to its
	 * state listeners when the process ends.
	 */
	public Spy(IRunnerManager mgr, int namingScheme,
			RunnableExecutor re, int autId) {
		super(mgr, re);
		this.namingScheme = namingScheme;
		setAutId(autId);
		// We need to notify our listeners when the Spy exits - make
		// use of the TestRunner exit listeners for this.
		addTestRunnerExitListener(new ITestRunnerExitListener() {
			@Override
			public void runnerExited(int exitValue) {
				// Queued like every other event, so spyQuitted is delivered after any events the
				// spy produced before it exited.
				final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
				dispatcher.EVENT = "spyQuitted";
				runnableExecutor.addRunnable(dispatcher);
			}
		});
	}

	public Spy(IRunnerManager mgr, SystemProcess p, int namingScheme,
			RunnableExecutor re, int autId) {
		this(mgr, namingScheme, re, autId);
		// The process is attached only after the exit listener is in place.
		attachToProcess(p);
	}

	@Override
	public void addEventListener(final ITestSpyEventListener listener) {
		// Listener changes go through the same executor as event dispatch, so a listener added
		// before an event is queued is sure to see it.
		runnableExecutor.addRunnable(new Runnable() {
			@Override
			public void run() {
				spyListeners.addListener(listener);
			}
		});
	}
	@Override
	public void removeEventListener(final ITestSpyEventListener listener) {
		runnableExecutor.addRunnable(new Runnable() {
			@Override
			public void run() {
				spyListeners.removeListener(listener);
			}
		});
	}

	@Override
	public void addSpyListener(final ITestSpyListener l) {
		runnableExecutor.addRunnable(new Runnable() {
			@Override
			public void run() {
				spyStateListeners.addListener(l);
			}
		});
	}

	@Override
	public void removeSpyListener(final ITestSpyListener l) {
		runnableExecutor.addRunnable(new Runnable() {
			@Override
			public void run() {
				spyStateListeners.removeListener(l);
			}
		});
	}
	/**
	 * Carries one event from the reading thread to the executor; handleLine creates a fresh
	 * instance per event, sets EVENT, and fills only the fields that event needs, leaving the rest
	 * null.
	 */
	private class SpyEventDispatcher implements Runnable {
        // Event names:
		// - spyQuitted
		// - spyReady
		// - picked
		// - objectsReceived
		// - objectExistenceReceived
		// - propertiesReceived
		// - methodsReceived
		// - retrieveReceived
		// - pixmapReceived
        // - grabWindowFailed
		// - retrieveTableFailed
        // - symbolicNameReceived
		// - convertedNameReceived
		// - retrieveTableReceived
		// - parentReceived
		// - parentFailed
		// - highlightObjectSucceeded
		// - highlightObjectFailed
		public String EVENT;

		public SpyObject pickedObject;

		public String currentObjectName;
		public List<SpyObject> currentObjectList;

		public Map<String, Boolean> objectsExists;

		public String currentPropertyName;
		public List<SpyObjectProperty> currentPropertiesList;

		public List<String> currentMethodsList;

		public List<PropertyAttributes> currentRetrieveList;

        public String currentSymbolicName;
        public String currentRealName;

		public String convertedName;

		public String fileName;

		public String baseObjectName;
		public SpyObject parentObject;

		public String reason;

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
		    // Each listener call sits in its own try block, so a throwing listener is logged and
		    // the remaining listeners are still called.
		    if (EVENT.equals("spyQuitted")) {
                for (ITestSpyListener l : spyStateListeners.getItems()) {
                    try {
                        l.spyQuitted(Spy.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("spyReady")) {
                for (ITestSpyListener l : spyStateListeners.getItems()) {
                    try {
                        l.spyReady(Spy.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("picked")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.picked(Spy.this, pickedObject);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("objectsReceived")) {
				Logging.log().info("objrcvd: notifying listeners");
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.objectListReceived(currentObjectName, currentObjectList);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("objectExistenceReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.objectExistenceReceived(objectsExists);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("propertiesReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.propertiesListReceived(currentObjectName,
							                         currentPropertyName, currentPropertiesList, Spy.this);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("methodsReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.methodsListReceived(currentObjectName,
							                      currentMethodsList, Spy.this);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("retrieveReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.retrieveListReceived(currentRetrieveList);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("pixmapReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.pixmapReceived();
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("grabWindowFailed")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.grabWindowFailed();
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("retrieveTableFailed")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.retrieveTableFailed();
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
            } else if (EVENT.equals("symbolicNameReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    {
                        try {
                            l.symbolicNameReceived(currentSymbolicName, currentRealName);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
                    }
                }
			} else if (EVENT.equals("convertedNameReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.convertedNameReceived(convertedName);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("retrieveTableReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.retrieveTableReceived(currentObjectName,
							                        fileName, Spy.this);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("parentReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.parentReceived(baseObjectName, parentObject, Spy.this);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("parentFailed")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.parentFailed(reason);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("highlightObjectSucceeded")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.highlightObjectSucceeded();
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else if (EVENT.equals("highlightObjectFailed")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
					{
						try {
							l.highlightObjectFailed(reason);
						} catch (Throwable t) {
							Logging.logException(t);
						}
					}
				}
			} else {
				// An EVENT value that matches no branch is logged, and nothing is delivered.
				Logging.log().warning("<unknown event>");
			}
		}

	}

	private void notifySpyReady() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "spyReady";
		runnableExecutor.addRunnable(dispatcher);
	}

	private void notifyObjectsReceived() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "objectsReceived";
		dispatcher.currentObjectName = currObjectName;
		dispatcher.currentObjectList = currObjectList;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyObjectExistenceReceived(final Map<String, Boolean> objs) {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "objectExistenceReceived";
		dispatcher.objectsExists = objs;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyPropertiesReceived() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "propertiesReceived";
		dispatcher.currentObjectName = currObjectName;
		dispatcher.currentPropertyName = currPropertyName;
		dispatcher.currentPropertiesList = currPropertiesList;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyMethodsReceived() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "methodsReceived";
		dispatcher.currentObjectName = currObjectName;
		dispatcher.currentMethodsList = currMethodsList;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyRetrieveReceived() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "retrieveReceived";
		dispatcher.currentRetrieveList = currRetrieveList;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyPixmapReceived() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "pixmapReceived";
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyGrabWindowFailed() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "grabWindowFailed";
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyRetrieveTableFailed() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "retrieveTableFailed";
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifySymbolicNameReceived() {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "symbolicNameReceived";
        dispatcher.currentSymbolicName = currSymbolicName;
        dispatcher.currentRealName = currRealName;
        runnableExecutor.addRunnable(dispatcher);
    }

	private void notifyAboutToGrabWindow() {
        // Runs directly on the calling thread instead of the executor, before grabWindow sends its
        // command, and listener exceptions are not caught here.
        for (ITestSpyEventListener l : spyListeners.getItems()) {
			l.aboutToGrabWindow();
		}
	}

    private void notifyRetrieveTableReceived(String objName, String fileName) {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "retrieveTableReceived";
		dispatcher.currentObjectName = objName;
		dispatcher.fileName = fileName;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyParentReceived(String baseObjectName,
			final SpyObject parentObject) {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "parentReceived";
		dispatcher.baseObjectName = baseObjectName;
		dispatcher.parentObject = parentObject;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyParentFailed(String reason) {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "parentFailed";
		dispatcher.reason = reason;
		runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyConvertedNameReceived(String convName) {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "convertedNameReceived";
		dispatcher.convertedName = convName;
		runnableExecutor.addRunnable(dispatcher);
    }

	private void notifyHighlightObjectSucceeded() {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "highlightObjectSucceeded";
		runnableExecutor.addRunnable(dispatcher);
	}

	private void notifyHighlightObjectFailed(String reason) {
		final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
		dispatcher.EVENT = "highlightObjectFailed";
		dispatcher.reason = reason;
		runnableExecutor.addRunnable(dispatcher);
	}

	// Methods that implement functionality of AUT Spy

	@Override
	public void listObjects() throws IOException {
		// Each request only writes a command; its answer comes back later through handleLine as
		// events, not as a return value.
		sendCommand("list objects");
	}

	@Override
	public void listObjects(String obj) throws IOException {
		// Object names are escaped and wrapped in double quotes, which is the form findNextName
		// and the spy's quote scanning expect.
		sendCommand("list objects "+"\""+escape(obj)+"\"");
	}

	@Override
	public void listProps(String obj) throws IOException {
		sendCommand("list properties "+"\""+escape(obj)+"\"");
	}

	@Override
	public void listProps(String obj, String prop) throws IOException {
		sendCommand("list properties "+"\""+escape(obj)+"\" \""+escape(prop)+"\"" );
	}

	@Override
	public void listMethods(String obj) throws IOException {
		sendCommand("list methods "+"\""+escape(obj)+"\"" );
	}

	@Override
	public void grabWindow(String obj, String filename) throws IOException {
		// Listeners hear aboutToGrabWindow before the command is sent; the outcome arrives later
		// as "@pixmap" or "@grabwindowfailed".
		notifyAboutToGrabWindow();
		sendCommand("grabWindow "+"\""+escape(obj)+"\" \""+escape(filename)+"\"" );
	}

	@Override
	public void retrieve(String obj, Collection<String> props) throws IOException {
		// Property names are passed to Utils.join without escaping or quotes.
		sendCommand("retrieve "+"\""+escape(obj)+"\" "+Utils.join(props) );
	}

	@Override
	public void convertName(String obj, int namingScheme) throws IOException {
		// The target scheme is sent as a bare number after the quoted name; the reply arrives as
		// "@converted".
		sendCommand("convertName "+"\""+escape(obj)+"\" "+namingScheme );
	}

    @Override
    public void symbolicName(final String realName) throws IOException {
        sendCommand("symbolicName "+"\"" + escape(realName) + "\"");
    }

	@Override
	public void pick() throws IOException {
		// Uses this Spy's own naming scheme; the choice arrives as an "@picked:" line.
		sendCommand("pick "+namingScheme);
	}

	@Override
	public void pickStop() throws IOException {
		sendCommand("cancelPick");
	}

	@Override
	public void retrieveTable(String obj, String filename) throws IOException {
		sendCommand("retrieveTable "+"\""+escape(obj)+"\" \""+escape(filename)+"\"");
	}

	@Override
	public void parent(String obj) throws IOException {
		sendCommand("parent "+"\""+escape(obj)+"\"");
	}

	@Override
	public void getObjectsExistence(final List<String> names)
			throws IOException {
		// The names must be stored before sending, because the "@checked:" handler reads
		// objectNames to decode the reply; a second call before the reply arrives replaces them.
		objectNames = names;
		final StringBuilder sb = new StringBuilder();
		sb.append("checkNames");
		for (final String s : names) {
			sb.append(" \"");
			sb.append(escape(s));
			sb.append('\"');
		}
		sendCommand(sb.toString());
	}

	@Override
	public void reloadObjectMap() throws IOException {
		sendCommand("reloadObjectMap");
	}

	@Override
	public void highlightObject(String obj) throws IOException {
		sendCommand("highlightObject "+"\""+escape(obj)+"\"");
	}

	@Override
	public void clearHighlightObject() throws IOException {
		sendCommand("clearHighlight");
	}

	private void sendIDECapabilities() throws IOException {
		// Nothing is sent when the capability string is empty.
		final String ideCaps = ToolsFactory.getToolsCapabilities().ideCapabilitiesToString();
		if (ideCaps.length() > 0) {
			sendCommand("setIDECapabilities " + ideCaps);
		}
	}

	private static int unescapedIndexOf(final String s, final char c,
			final int start) {
		// A quote with a backslash right before it counts as escaped and is skipped; -1 means no
		// unescaped match from start onward.
		for (int i = start; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				// At index 0 there is no preceding character, so a match there can't be escaped.
				if (i == 0) {
					return i;
				} else if (s.charAt(i - 1) != '\\') {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * This method escapes the given string by replacing the spy control
	 * characters (double quote and backslash) as well as tabs and newlines
	 * with escaped variants preceded by backslashes. In addition to that,
	 * characters above 0xFF are encoded as \\uXXXX and characters from 0x80
	 * to 0xFF as \\xXX.
	 * <p>
	 * The reversed method is {@link #unescape(String)}.
	 *
	 * @param s
	 *            the string to be escaped
	 * @return the escaped string
	 */
	public static String escape(String s) {
		StringBuilder e = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				e.append("\\\\");
			} else if (c == '\"') {
				e.append("\\\"");
				// currently only tabs and newlines are escaped in names,
				// so this check is fine.
			} else if (c  == '\t'){
				e.append("\\t");
			} else if (c  == '\n'){
				e.append("\\n");
				// Escapes the 16bit unicode of chars > 255 in the same
				// way like the Java escaping.
			} else if ((int) c > 0x00FF) {
				StringBuffer buf = new StringBuffer(Integer.toHexString(c));

				if (buf.length() == 3) {
					buf.insert(0, "\\u0");
				} else {
					buf.insert(0, "\\u");
				}
				e.append(buf.toString());
			} else if( c > 127) {
			    // Values 0x80 to 0xFF always give exactly two hex digits, matching the two that
			    // unescape reads after "\x".
			    e.append( "\\x" + Integer.toHexString( c ) );
			} else {
				e.append(c);
			}
		}

		return e.toString();
	}

	/**
	 * This method unescapes a string escaped by {@link #escape(String)}.
	 * 
	 * @param s
	 *            string to unescape
	 * @return unescaped string
	 */
	public static String unescape(final String s) {
		// inEscapeCounter counts the characters read in the current escape: 0 is plain text, 1
		// follows a backslash, and 2 or more are collecting hex digits into unicodeChar.
		int inEscapeCounter = 0;
		boolean unicode = false;
		char[] unicodeChar = new char[4];// String for Unicode representations in
		// String form (of one char)
		boolean hex = false;

		final StringBuilder u = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);

			if (inEscapeCounter == 0) {
				switch (c) {
				case '\\':
					inEscapeCounter++;
					break;

				default:
					u.append(c);
					break;
				}
			} else if (inEscapeCounter == 1) {
				switch (c) {
				case '\\':
					u.append('\\');
					inEscapeCounter--;
					break;

				case 'n':
					u.append('\n');
					inEscapeCounter--;
					break;

				case 't':
					u.append('\t');
					inEscapeCounter--;
					break;

				case '\"':
					u.append('\"');
					inEscapeCounter--;
					break;

				case 'u':
					unicode = true;
					unicodeChar = new char[4];
					inEscapeCounter++;
					break;
				case 'x':
					hex = true;
					unicodeChar = new char[2];
					inEscapeCounter++;
					break;

				// An unknown escape keeps the character itself, so "\q" decodes to "q".
				default:
					u.append(c);
					inEscapeCounter--;
					break;
				}

			} else {
				if (unicode || hex) {
					// Digit k of the sequence is stored at index k, since the counter is already 2
					// when the first digit arrives.
					unicodeChar[inEscapeCounter - 2] = c;
					inEscapeCounter++;
				}
				
				if ((unicode && inEscapeCounter == 6) || (hex && inEscapeCounter == 4)) {
					final int codeValue = Integer
							.parseInt(String.valueOf(unicodeChar), 16);
					u.append((char) codeValue);

					inEscapeCounter = 0;
					unicode = false;// no Unicode mode anymore
					hex = false;
				}
			}
		}

		return u.toString();
	}

	@Override
	public int getNamingScheme() {
		// Value given at construction, which is also the scheme pick sends.
		return namingScheme;
	}
}
