/*
 * Drives an external spy process for object inspection: the public request methods build text
 * commands with quoted, escaped arguments and pass them to sendCommand, and handleLine parses each
 * reply line that starts with "SSPY:". A reply is either a single @ message, which is handled at
 * once, or a multi-line section opened by an @start marker or @symbolicnamestart. While a section
 * is open, its body lines are collected into the curr* fields according to currContext, and @end
 * hands the data on and resets that state. Parsed results reach listeners by queuing a
 * SpyEventDispatcher on the runnable executor. Listener registration goes through the same
 * executor, so it is ordered with event delivery. escape and unescape define the string encoding
 * used in both directions.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.model.spy.ITestSpyEventListener;
import com.cyvafen.squish.model.spy.ITestSpyListener;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.RunnerManagerException;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.IEventDispatcher;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.Pair;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Adds the inspection protocol to the runner base class, which supplies sendCommand,
 * attachToProcess, addTestRunnerExitListener and the runnableExecutor used throughout this class.
 */
public class InspectRunner extends AbstractTestRunner
        implements IInspectRunner
{
    /**
     * One parsed row of a retrieve section. The dotted property path is split at its last dot into
     * parent and name, so absname can join them again.
     */
    public static class PropertyAttributes {
        public String parent;
        public String name;
        public String type;
        public String value;

        /**
         * An empty or null parent gives the bare name. Otherwise, parent "a.b" with name "c" gives
         * "a.b.c", which is the path as it appeared on the retrieve line.
         */
        public String absname() {
            if (parent != null && !parent.equals(""))
                return parent + "." + name;
            else
                return name;
        }
    }

    /**
     * Listeners for data and result callbacks. Adding and removing only happen inside runnables on
     * the executor, the same queue that delivers events to them.
     */
    private final IEventDispatcher<ITestSpyEventListener> spyListeners = new EventDispatcher<>();
    /**
     * Listeners for process state, which receive only spyReady and spyQuitted. Registration is
     * queued on the executor the same way as for spyListeners.
     */
    private final IEventDispatcher<ITestSpyListener> spyStateListeners = new EventDispatcher<>();
    /**
     * Set once by the constructor and returned by getNamingScheme. convertName sends its own
     * scheme argument instead of this value.
     */
    private final int namingScheme;

    /**
     * Returns the text between the first quote and the next unescaped quote, plus everything after
     * that closing quote. Callers can therefore call it again on the second element to read the
     * next name. For example, `x "a\"b" "f"` gives `a\"b` and ` "f"`. The name is still escaped at
     * this point. A string with no quote gives two empty strings.
     */
    private String[] findNextName(String s) {
        int next = s.indexOf('\"');
        if (next > -1) {
            int nnext = unescapedIndexOf(s, '\"', next + 1);
            return new String[] {s.substring(next + 1, nnext), s.substring(nnext + 1)};
        }
        return new String[] {"", ""};
    }

    @Override
    protected boolean handleLine(byte[] buf, int len) {
        // Only the first five bytes are decoded for the prefix check; the rest of the line is
        // decoded separately as UTF-8.
        if (!new String(buf, 0, 5).startsWith("SSPY:"))
            return false;

        String s = Utils.createStringFromUtf8(buf, 5, len - 5);

        if (s.startsWith("@")) {
            // When the tools have the capability, the IDE capabilities are sent before spyReady is
            // queued, so they go out before any listener has been told the spy is ready.
            if (s.startsWith("@ready")) {
                if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.InspectorIDECapabilities)) {
                    try {
                        sendIDECapabilities();
                    } catch (IOException e) {
                        // A failure to send the capabilities is only logged; the ready event is
                        // still queued.
                        Logging.logException(e);
                    }
                }
                notifySpyReady();
            } else if (s.startsWith("@startobj")) {
                // The object name is taken from between the first and the last quote on the line,
                // so it is not split at any quote inside it. Each section starts a fresh list, so
                // the list handed to listeners by the previous @end is not touched again.
                currContext = Context.Objects;
                int firstSQ = s.indexOf('\"');
                int lastSQ = s.lastIndexOf('\"');
                currObjectList = new ArrayList<>();
                currObjectName = unescape(s.substring(firstSQ + 1, lastSQ));
            } else if (s.startsWith("@startprop")) {
                currContext = Context.Properties;
                // The line carries two quoted names: the object and the property being expanded.
                // Only the object name is unescaped.
                String[] res = findNextName(s);
                String[] res2 = findNextName(res[1]);
                currPropertiesList = new ArrayList<>();
                currObjectName = unescape(res[0]);
                currPropertyName = res2[0];
            } else if (s.startsWith("@startmeth")) {
                // No list is created here. The first body line creates either currMethodsList or
                // currMethodInfoList, depending on the tools capability, and notifyMethodsReceived
                // later picks the event by which list exists.
                currContext = Context.Methods;
                int objectNameStart = s.indexOf('\"');
                int objectNameEnd = s.lastIndexOf('\"');
                currObjectName = unescape(s.substring(objectNameStart + 1, objectNameEnd));
            } else if (s.startsWith("@startretrieve")) {
                currContext = Context.Retrieve;
                currRetrieveList = new ArrayList<>();
            } else if (s.startsWith("@pixmap")) {
                notifyPixmapReceived();
            } else if (s.startsWith("@grabwindowfailed")) {
                /*
                 * The payload follows the first space after "@grabwindowfailed"
                 * and may not contain an object name.
                 */
                String payloadG = s.substring(s.indexOf(' ', 17));
                // With a limit of 2, the split gives one part when the payload has no tab. That
                // one part is treated as the error message and the object name is null. With a
                // tab, the first part is the object name and the rest is the message.
                String[] argsG = payloadG.split("\t", 2);
                if (argsG.length == 1) { // no object name
                    String errMsg = unescape(argsG[0]);
                    notifyGrabWindowFailed(null, errMsg);
                } else {
                    String objName = unescape(argsG[0]);
                    String errMsg = unescape(argsG[1]);
                    notifyGrabWindowFailed(objName, errMsg);
                }
            } else if (s.startsWith("@retrieveTable fail")) {
                // Everything after the "@retrieveTable fail" keyword is trimmed and unescaped as
                // the error text.
                String errorMsg = s.substring(("@retrieveTable fail").length()).trim();
                notifyRetrieveTableFailed(unescape(errorMsg));
            } else if (s.startsWith("@retrieveTable")) {
                // This is reached only when the fail test above did not match. The two quoted
                // names are the object name and the file name the table was written to.
                String[] res = findNextName(s);
                String[] res2 = findNextName(res[1]);
                notifyRetrieveTableReceived(unescape(res[0]), unescape(res2[0]));
            } else if (s.startsWith("@retrieveTitan fail")) {
                // The reason is the raw text after "fail", including any leading space. It is
                // neither trimmed nor unescaped, unlike the table failure.
                notifyRetrieveTitanDataFailed(s.substring(s.indexOf("fail") + 4));
            } else if (s.startsWith("@retrieveTitan")) {
                String[] res = findNextName(s);
                String[] res2 = findNextName(res[1]);
                notifyRetrieveTitanDataReceived(unescape(res[0]), unescape(res2[0]));
            } else if (s.startsWith("@parent pass")) {
                // The search for a space starts at index 8, past "@parent ", so it finds the space
                // after "pass". For "@parent pass X…", that space is at index 12 and the payload
                // starts at 13.
                String payload = s.substring(s.indexOf(' ', 8) + 1);
                // The payload has four tab-separated fields: child name, parent real name, parent
                // display name and parent type. The limit of 4 keeps any tabs in the type inside
                // the last field.
                String[] args = payload.split("\t", 4);
                String childObj = unescape(args[0]);
                String parentObjName = unescape(args[1]);
                String parentDispName = unescape(args[2]);
                boolean highlightable;
                // With highlight support, the display name starts with a flag character: 'H' means
                // the parent can be highlighted, and the character is removed. Without that
                // capability, the display name is used as sent.
                if (parentDispName.length() > 0
                        && ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.HighlightObject)) {
                    char highlightFlag = parentDispName.charAt(0);
                    highlightable = (highlightFlag == 'H');
                    parentDispName = parentDispName.substring(1);
                } else {
                    highlightable = false;
                }
                String parentType = unescape(args[3]);
                // An empty parent name means the child has no parent, and listeners get null
                // instead of an ObjectData.
                if (!parentObjName.equals("")) {
                    notifyParentReceived(childObj, new ObjectData(parentType,
                                parentDispName, parentObjName, highlightable));
                } else {
                    notifyParentReceived(childObj, null);
                }
            } else if (s.startsWith("@parent fail")) {
                // The same index-8 search skips "@parent fail", so the error text starts after the
                // space that follows "fail". It is not unescaped.
                String errorMsg = s.substring(s.indexOf(' ', 8) + 1);
                notifyParentFailed(errorMsg);
            } else if (s.startsWith("@converted")) {
                // Everything after the first space is the converted name.
                String convertedName = unescape(s.substring(s.indexOf(' ') + 1));//skip @convertedName
                notifyConvertedNameReceived(convertedName);
            } else if (s.startsWith("@picked:")) {
                // A pick arrives as one line, not a section. It is reported twice: as an object
                // list with an empty object name and one entry, and then as a separate picked
                // event.
                currObjectName = "";
                currObjectList = new ArrayList<>();
                // Index 9 skips the eight characters of "@picked:" and the separator after them,
                // so sub starts with the flag character.
                String sub = s.substring(9);
                int positionOfNameStart;
                boolean highlightable;
                // Same layout as an object-list body line. Index 0 is a flag character, index 1 is
                // the 'H' highlight flag when supported, and the name starts after the flags.
                if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.HighlightObject)) {
                    positionOfNameStart = 2;
                    char highlightFlag = sub.charAt(1);
                    highlightable = (highlightFlag == 'H');
                } else {
                    positionOfNameStart = 1;
                    highlightable = false;
                }
                int firstTab = sub.indexOf('\t');
                String name = unescape(sub.substring(positionOfNameStart, firstTab));
                // The type runs from after the first tab to the end. Unlike in object-list lines,
                // it is not unescaped.
                String type = sub.substring(firstTab + 1);

                ObjectData o = ObjectData.fromPicked(type, name, highlightable);
                currObjectList.add(o);
                // The dispatcher keeps its own reference to the list, so clearing the fields right
                // after queuing does not affect what listeners receive.
                notifyObjectsReceived();
                currObjectName = "";
                currObjectList = null;

                final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
                dispatcher.EVENT = "picked";
                dispatcher.objectData = o;
                runnableExecutor.addRunnable(dispatcher);
            } else if (s.startsWith("@symbolicnamestart")) {
                // Body lines of this section set currSymbolicName and currRealName, and @end
                // reports both together.
                currContext = Context.SymbolicName;
            } else if (s.startsWith("@end")) {
                // Closes the open section. It queues the matching event with the collected data,
                // then clears the collected data and the context, so body lines arriving before
                // the next @start are logged instead of collected.
                if (currContext == Context.Objects) {
                    notifyObjectsReceived();
                    currObjectList = null;
                    currContext = null;
                } else if (currContext == Context.Properties) {
                    notifyPropertiesReceived();
                    currPropertiesList = null;
                    currContext = null;
                } else if (currContext == Context.Methods) {
                    notifyMethodsReceived();
                    currMethodsList = null;
                    currMethodInfoList = null;
                    currContext = null;
                } else if (currContext == Context.Retrieve) {
                    notifyRetrieveReceived();
                    currRetrieveList = null;
                    currContext = null;
                } else if (currContext == Context.SymbolicName) {
                    notifySymbolicNameReceived();
                    currSymbolicName = null;
                    currRealName = null;
                    currContext = null;
                } else {
                    // An @end with no open section has nothing to report and is only logged.
                    Logging.log().log(Level.SEVERE, "@end without context");
                }
            } else if (s.startsWith("@checked: ")) {
                // The payload has one character per name, matched by position to objectNames from
                // the last getObjectsExistence call. For example, names [a, b, c] with "101" give
                // a=true, b=false and c=true. The TreeMap then orders the results by name, not by
                // request order.
                String foundInfo = unescape(s.substring(10));
                Map<String, Boolean> result = new TreeMap<>();
                for (final String name : objectNames) {
                    if (foundInfo.charAt(0) == '1')
                        result.put(name, true);
                    else
                        result.put(name, false);
                    // Drops the character just used, so charAt(0) lines up with the next name.
                    foundInfo = foundInfo.substring(1);
                }
                notifyObjectExistenceReceived(result);
            } else if (s.startsWith("@highlightObject pass")) {
                notifyHighlightObjectSucceeded();
            } else if (s.startsWith("@highlightObject fail")) {
                // "@highlightObject" is 16 characters, so the search from index 17 finds the space
                // after "fail". The payload then has two tab-separated fields, and only the
                // second, the error message, is used.
                String payload = s.substring(s.indexOf(' ', 17) + 1);
                String[] args = payload.split("\t", 2);
                String errorMsg = unescape(args[1]);
                notifyHighlightObjectFailed(errorMsg);
            } else if (s.startsWith("@dumpObject pass")) {
                // A split with limit 3 keeps spaces inside the third part. For "@dumpObject pass
                // my file.txt", the file name is "my file.txt".
                String fileName = unescape(s.split(" ", 3)[2]);
                notifyDumpObjectSucceeded(fileName);
            } else if (s.startsWith("@dumpObject fail")) {
                String errorMsg = unescape(s.split(" ", 3)[2]);
                notifyDumpObjectFailed(errorMsg);
            } else {
                // An @ message that no branch knows is logged as a warning and still counts as
                // handled.
                Logging.log().warning("SPY: '" + s + "'");
            }

        } else if (s.startsWith("Error ")) {
            // Error lines from the spy are only logged at SEVERE level.
            Logging.log().log(Level.SEVERE,  s);
        } else {
            // Body line of an object list. currObjectList was created by @startobj.
            if (currContext == Context.Objects) {
                /*
                 * Each line is a flag character (followed by the highlightable
                 * flag if supported), the object name, a tab and the type.
                 * The format may differ, so check it before using it.
                 */
                int positionOfNameStart;
                boolean highlightable;
                if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.HighlightObject)) {
                    positionOfNameStart = 2;
                    char highlightFlag = s.charAt(1);
                    highlightable = (highlightFlag == 'H');
                } else {
                    positionOfNameStart = 1;
                    highlightable = false;
                }
                int firstTab = s.indexOf('\t');
                // The tab must come after at least one name character and must not be the last
                // character, so both the name and the type are non-empty. Other lines are skipped
                // but still count as handled.
                if (firstTab <= positionOfNameStart || firstTab > s.length() - 1) {
                    Logging.log().log(Level.WARNING, "Incorrect format in object list: '"
                             + s + "'");
                    return true;
                }
                String name = unescape(s.substring(positionOfNameStart, firstTab));
                String type = unescape(s.substring(firstTab + 1));
                // Children from a listing carry a spy name and no real name, the opposite of a
                // picked object.
                ObjectData o = ObjectData.fromChildrenReceived(type, name, highlightable);
                if (!currObjectList.contains(o))
                    currObjectList.add(o);
            } else if (currContext == Context.Properties) {
                // A property line has the form name=Fvalue, where the flag character F is '+' when
                // the property has children. For example, "size=+big" gives name "size", value
                // "big" and hasChildren true.
                int firstEq = s.indexOf('=');
                // The '=' must come after at least one name character and must leave room for the
                // flag character, so "a=" is rejected while "a=-" gives an empty value.
                if (firstEq <= 0 || firstEq > s.length() - 2) {
                    Logging.log().log(Level.WARNING, "Incorrect format in properties list: '"
                             + s + "'");
                    return true;
                }
                currPropertiesList.add(new PropertyData(
                                s.substring(0, firstEq),
                                unescape(s.substring(firstEq + 2)),
                                s.charAt(firstEq + 1) == '+'));
            } else if (currContext == Context.Methods) {
                // With the extended method list, each line is a tab-separated record turned into a
                // MethodInfo. Otherwise the whole unescaped line is stored as one string.
                if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.InspectorExtendedMethodList)) {
                    if (currMethodInfoList == null)
                        currMethodInfoList = new ArrayList<>();

                    // The whole line is unescaped before splitting. KeepEmptyValues keeps empty
                    // fields in place, so the field positions used below stay fixed.
                    List<String> methodInfo = Utils.listFromString(unescape(s), '\t', EnumSet.of(Utils.SplitFlags.KeepEmptyValues));

                    assert(methodInfo.size() >= 7);

                    // Field layout: 0 is the class name, 1 the static flag, 2 the return type
                    // flags, 3 the return type name and 5 the method name. Arguments start at
                    // field 6.
                    String className = methodInfo.get(0);
                    String staticFlag = methodInfo.get(1);
                    String methodName = methodInfo.get(5);
                    String returnTypeName = methodInfo.get(3);
                    String returnTypeFlags = methodInfo.get(2);
                    MethodInfo.TypeInfo returnType = new MethodInfo.TypeInfo(returnTypeName, returnTypeFlags);

                    List<Pair<MethodInfo.TypeInfo, String>> arguments = assembleArguments(methodInfo);

                    currMethodInfoList.add(new MethodInfo(className, methodName, staticFlag,
                                returnType, arguments));
                } else {
                    if (currMethodsList == null)
                        currMethodsList = new ArrayList<>();
                    currMethodsList.add(unescape(s));
                }
            } else if (currContext == Context.Retrieve) {
                // A retrieve line has the form path=value<TAB>type. The tab is searched for from
                // the '=' onward, so a tab inside the path does not count.
                int firstEq = s.indexOf('=');
                int firstTab = s.indexOf('\t', firstEq);
                // The line is rejected unless both separators are present and the '=' is not at
                // the start.
                if (firstEq <= 0 || firstEq > s.length() - 1 || firstTab <= 0 || firstTab > s.length() - 1) {
                    Logging.log().log(Level.WARNING, "Incorrect format in properties list: '"
                             + s + "'");
                    return true;
                }
                PropertyAttributes p = new PropertyAttributes();

                // The path is split at its last dot. For example, "a.b.c=5<TAB>int" gives parent
                // "a.b", name "c", value "5" and type "int". A path without a dot gets an empty
                // parent.
                String tmpName = s.substring(0, firstEq);
                int lastdot = tmpName.lastIndexOf('.');
                if (lastdot == -1) {
                    p.parent = "";
                    p.name = tmpName;
                } else {
                    p.parent = tmpName.substring(0, lastdot);
                    p.name = tmpName.substring(lastdot + 1, firstEq);
                }
                p.value = unescape(s.substring(firstEq + 1, firstTab));
                p.type = s.substring(firstTab + 1);
                currRetrieveList.add(p);
            } else if (currContext == Context.SymbolicName) {
                // Each body line of this section is either "symbolicname: …" or "realname: …". The
                // value after the first space is unescaped, and a later line of the same kind
                // replaces an earlier one.
                if (s.startsWith("symbolicname: "))
                    currSymbolicName = unescape(s.substring(s.indexOf(" ") + 1)); //skip symbolicname
                else if (s.startsWith("realname: "))
                    currRealName = unescape(s.substring(s.indexOf(" ") + 1)); //skip realname
                else
                    Logging.log().warning("Unexpected data while getting symbolic name: " + s);
            } else {
                // Lines that are neither @ messages nor inside a section are logged at fine level
                // only.
                Logging.log().fine("SPY: '" + s + "'");
            }
        }
        return true;
    }

    private void notifyRetrieveTitanDataFailed(String errMsg) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "retrieveTitanFailed";
        dispatcher.reason = errMsg;
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyRetrieveTitanDataReceived(String objName, String fileName) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "titanReceived";
        dispatcher.currentObjectName = objName;
        dispatcher.fileName = fileName;
        runnableExecutor.addRunnable(dispatcher);
    }

    /**
     * From index 6 on, each argument takes three fields: flags, type name and argument name. For
     * example, a 10-field row has one argument at 6 to 8. Trailing fields that do not make up a
     * whole argument are skipped.
     */
    private List<Pair<MethodInfo.TypeInfo, String>> assembleArguments(List<String> methodInfo) {
        // Field 6 is where arguments start. A 7-field record ends with only this one extra field,
        // so it yields no arguments.
        int begin = 6;
        if (methodInfo.size() == 7) // no args
            return new ArrayList<>();
        List<Pair<MethodInfo.TypeInfo, String>> args = new ArrayList<>();
        // The loop runs only while a full triple fits. For example, 9 fields give one argument at
        // 6 to 8, and 12 fields give two.
        for (int cnt = begin; cnt + 2 < methodInfo.size(); cnt += 3) {
            String typeName = methodInfo.get(cnt + 1);
            String typeFlags = methodInfo.get(cnt);
            MethodInfo.TypeInfo argType = new MethodInfo.TypeInfo(typeName, typeFlags);
            String argName = methodInfo.get(cnt + 2);
            args.add(new Pair<MethodInfo.TypeInfo, String>(argType, argName));
        }
        return args;
    }

    /**
     * One row of a properties section. hasChildren comes from the '+' flag, so listeners can tell
     * which properties can be expanded with listProps(obj, prop).
     */
    public static final class PropertyData {
        public final String name;
        public final String value;
        public final boolean hasChildren;
        public PropertyData(String n, String v, boolean hc) {
            name = n;
            value = v;
            hasChildren = hc;
        }
    }

    /**
     * Describes an object for listeners. Listed children set only spyName, picked objects set only
     * realName, and a parent reply sets both, from its display name and object name.
     */
    public static final class ObjectData {
            public final String type;
            public final String spyName;
            public final String realName;
            public final boolean isHighlightable;
            public static ObjectData fromChildrenReceived(final String type,
                    final String spyName, final boolean isHighlightable) {
                return new ObjectData(type, spyName, null, isHighlightable);
            }
            public static ObjectData fromPicked(final String type,
                    final String realName, final boolean isHighlightable) {
                return new ObjectData(type, null, realName, isHighlightable);
            }
            public ObjectData(final String type, final String spyName,
                    final String realName, final boolean isHighlightable) {
                this.type = type;
                this.spyName = spyName;
                this.realName = realName;
                this.isHighlightable = isHighlightable;
            }
    }

    private List<String> objectNames;

    /**
     * A one-shot runnable for a single event. The notify method fills EVENT and only the fields
     * that event needs, and run calls the matching callback on each listener. Fields that event
     * does not use stay null.
     */
    private class SpyEventDispatcher implements Runnable {
        /**
         * Selects the callback in run. It must match one of the literals there, or run only logs a
         * warning.
         */
        public String EVENT;

        public String currentObjectName;
        public List<ObjectData> currentObjectDataList;
        public Map<String, Boolean> objectsExists;

        public String currentPropertyName;
        public List<PropertyData> currentPropertiesList;

        public List<String> currentMethodsList;
        public List<PropertyAttributes> currentRetrieveList;

        public String currentSymbolicName;
        public String currentRealName;

        public String convertedName;
        public String fileName;
        public String baseObjectName;
        public String reason;
        public ObjectData objectData;

        public List<MethodInfo> currentMethodInfoList;

        /**
         * Runs on the executor thread, the same one that adds and removes listeners, so the set of
         * listeners does not change during one delivery.
         */
        @Override
        public void run() {
            if (EVENT.equals("spyQuitted")) {
                for (final ITestSpyListener l : spyStateListeners.getItems()) {
                   // Each listener call has its own catch, so an exception or error in one
                   // listener is logged and the remaining listeners are still called.
                   try {
                       l.spyQuitted(InspectRunner.this);
                   } catch (Throwable t) {
                       Logging.logException(t);
                   }
                }
            } else if (EVENT.equals("spyReady")) {
                for (final ITestSpyListener l : spyStateListeners.getItems()) {
                    try {
                        l.spyReady(InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                 }
            } else if (EVENT.equals("picked")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.picked(InspectRunner.this, objectData);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("objectsReceived")) {
                Logging.log().info("objrcvd: notifying listeners");
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.objectListReceived(currentObjectName, currentObjectDataList, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("objectExistenceReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.objectExistenceReceived(objectsExists);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else  if (EVENT.equals("propertiesReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.propertiesListReceived(currentObjectName, currentPropertyName, currentPropertiesList, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("methodsReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.methodsListReceived(currentObjectName, currentMethodsList, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("methodInfoReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.methodInfoListReceived(currentObjectName, currentMethodInfoList, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("retrieveReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.retrieveListReceived(currentRetrieveList);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("pixmapReceived")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.pixmapReceived();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("grabWindowFailed")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.grabWindowFailed(currentObjectName, reason, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("retrieveTableFailed")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.retrieveTableFailed(InspectRunner.this, reason);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("symbolicNameReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.symbolicNameReceived(currentSymbolicName, currentRealName);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("convertedNameReceived")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.convertedNameReceived(convertedName);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("retrieveTableReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.retrieveTableReceived(currentObjectName, fileName, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("parentReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.parentReceived(baseObjectName, objectData, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("parentFailed")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.parentFailed(reason);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("highlightObjectSucceeded")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.highlightObjectSucceeded(InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("highlightObjectFailed")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.highlightObjectFailed(reason, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("dumpObjectSucceeded")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.dumpObjectSucceeded(fileName);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("dumpObjectFailed")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.dumpObjectFailed(reason);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("retrieveTitanFailed")) {
                for (final ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.retrieveTitanDataFailed(reason);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("titanReceived")) {
                for (ITestSpyEventListener l : spyListeners.getItems()) {
                    try {
                        l.titanDataReceived(currentObjectName, fileName, InspectRunner.this);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                    }
            } else {
                // Reached when EVENT matches none of the names above.
                Logging.log().warning("unknown event type: " + EVENT);
            }
        }
    }

    /**
     * Which kind of multi-line section is open, and so how handleLine treats lines that do not
     * start with '@'.
     */
    enum Context {
        Objects,
        Properties,
        Methods,
        Retrieve,
        SymbolicName
    }

    private List<ObjectData> currObjectList = null;
    private String currObjectName;
    private String currSymbolicName;
    private String currRealName;
    private String currPropertyName;
    private List<PropertyData> currPropertiesList = null;
    private List<String> currMethodsList = null;
    private List<MethodInfo> currMethodInfoList = null;
    private List<PropertyAttributes> currRetrieveList = null;
    private Context currContext;

    /**
     * The exit listener queues spyQuitted on the executor, so state listeners hear about process
     * exit in order with all events queued before it.
     */
    public InspectRunner(final int namingScheme, RunnableExecutor re, int autId) {
        super(re);
        this.namingScheme = namingScheme;
        this.setAutId(autId);
        addTestRunnerExitListener(new ITestRunnerExitListener() {
            @Override
            public void runnerExited(int exitValue) {
                final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
                dispatcher.EVENT = "spyQuitted";
                runnableExecutor.addRunnable(dispatcher);
            }
        });
    }

    /**
     * Creates the inspect process through the factory and attaches it, with the given log buffer
     * receiving the process output.
     */
    public void launch(Integer autId, TestSuiteInformation suiteInfo, int serverLogLevel, String serverHost, int serverPort,
            ILogBuffer processLog)
            throws IOException, RunnerManagerException {
        SystemProcess p = RunnerProcessFactory.createInspectRunner(autId, suiteInfo, serverLogLevel, serverHost, serverPort);
        attachToProcess(p, processLog);
    }

    /**
     * Attaches an already-running process, with no log buffer.
     */
    public InspectRunner(SystemProcess p, final int namingScheme, RunnableExecutor re, int autId) {
        this(namingScheme, re, autId);
        attachToProcess(p, null);
    }

    @Override
    public void addEventListener(final ITestSpyEventListener listener) {
        // Registration is queued rather than done at once, so a listener added now sees only
        // events queued after this call.
        runnableExecutor.addRunnable(new Runnable() {
            @Override
            public void run() {
                spyListeners.addListener(listener);
            }
        });
    }

    @Override
    public void removeEventListener(final ITestSpyEventListener listener) {
        // Removal is queued as well, so events queued before this call can still reach the
        // listener.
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
     * Queued after any IDE capabilities have been sent, so state listeners learn of readiness only
     * after that.
     */
    private void notifySpyReady() {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "spyReady";
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyObjectsReceived() {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "objectsReceived";
        dispatcher.currentObjectName = currObjectName;
        dispatcher.currentObjectDataList = currObjectList;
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

    /**
     * The choice of event depends on which list the body lines created. A method section with no
     * lines creates neither list, so it produces methodInfoReceived with an empty list.
     */
    private void notifyMethodsReceived() {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        if (currMethodsList != null) {
            dispatcher.EVENT = "methodsReceived";
            dispatcher.currentObjectName = currObjectName;
            dispatcher.currentMethodsList = (currMethodsList != null) ? currMethodsList : new ArrayList<String>();
        } else {
            dispatcher.EVENT = "methodInfoReceived";
            dispatcher.currentObjectName = currObjectName;
            dispatcher.currentMethodInfoList = (currMethodInfoList != null) ? currMethodInfoList : new ArrayList<MethodInfo>();
        }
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

    private void notifyGrabWindowFailed(String objName, String errorMessage) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "grabWindowFailed";
        dispatcher.currentObjectName = objName;
        dispatcher.reason = errorMessage;
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyRetrieveTableFailed(String errMsg) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "retrieveTableFailed";
        dispatcher.reason = errMsg;
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifySymbolicNameReceived() {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "symbolicNameReceived";
        dispatcher.currentSymbolicName = currSymbolicName;
        dispatcher.currentRealName = currRealName;
        runnableExecutor.addRunnable(dispatcher);
    }

    /**
     * Unlike the other notify methods, this one calls listeners directly on the caller's thread,
     * before the command is sent, and without the per-listener catch.
     */
    private void notifyAboutToGrabWindow() {
        for (final ITestSpyEventListener l : spyListeners.getItems())
            l.aboutToGrabWindow();
    }

    private void notifyRetrieveTableReceived(String objName, String fileName) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "retrieveTableReceived";
        dispatcher.currentObjectName = objName;
        dispatcher.fileName = fileName;
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyParentReceived(String baseObjectName, ObjectData objectData) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "parentReceived";
        dispatcher.baseObjectName = baseObjectName;
        dispatcher.objectData = objectData;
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

    private void notifyDumpObjectSucceeded(String fileName) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "dumpObjectSucceeded";
        dispatcher.fileName = fileName;
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyDumpObjectFailed(String reason) {
        final SpyEventDispatcher dispatcher = new SpyEventDispatcher();
        dispatcher.EVENT = "dumpObjectFailed";
        dispatcher.reason = reason;
        runnableExecutor.addRunnable(dispatcher);
    }

    @Override
    public void listObjects() throws IOException {
        // Without an object name, the request lists the top-level objects. Replies arrive as an
        // "@startobj" section.
        sendCommand("list objects");
    }

    @Override
    public void listObjects(String obj) throws IOException {
        sendCommand("list objects \"" + escape(obj) + "\"");
    }

    @Override
    public void listProps(String obj) throws IOException {
        sendCommand("list properties \"" + escape(obj) + "\"");
    }

    @Override
    public void listProps(String obj, String prop) throws IOException {
        // Asks for the children of one property. The reply's "@startprop" line carries both quoted
        // names back.
        sendCommand("list properties \"" + escape(obj) + "\" \""
                + escape(prop) + '\"');
    }

    @Override
    public void listMethods(String obj) throws IOException {
        sendCommand("list methods \"" + escape(obj) + "\"");
    }

    @Override
    public void grabWindow(String obj, String filename) throws IOException {
        // Listeners are told before the grab command is sent. The result arrives later as
        // "@pixmap" or "@grabwindowfailed".
        notifyAboutToGrabWindow();
        sendCommand("grabWindow \"" + escape(obj) + "\"" + " \""
                + escape(filename) + "\"");
    }

    @Override
    public void retrieve(String obj, Collection<String> props)
            throws IOException {
        // Only the object name is quoted and escaped. The property names are appended as joined by
        // Utils.join.
        sendCommand("retrieve \"" + escape(obj) + "\" " + Utils.join(props));
    }

    @Override
    public void convertName(String obj, int namingScheme) throws IOException {
        // Sends the scheme given by the caller, not the namingScheme field. The reply arrives as
        // "@converted".
        sendCommand("convertName \"" + escape(obj) + "\" " + namingScheme);
    }

    @Override
    public void symbolicName(String realName) throws IOException {
        sendCommand("symbolicName \"" + escape(realName) + "\"");
    }

    @Override
    public void pick() throws IOException {
        // The mode argument " 1" is added unless the tools report that the pick command ignores
        // it.
        String cmd = "pick";
        if (!ToolsFactory.getToolsCapabilities()
                         .hasCapability(ToolsCapabilities.Capability.PickCommandIgnoresModeParameter))
        {
            cmd += " 1";
        }
        sendCommand(cmd);
    }

    @Override
    public void pickStop() throws IOException {
        sendCommand("cancelPick");
    }

    @Override
    public void retrieveTable(String obj, String filename) throws IOException {
        sendCommand("retrieveTable \"" + escape(obj) + "\" \"" + escape(filename) + "\"");
    }

    @Override
    public void saveObjectDump(String obj, String filename, String filterMarkup) throws IOException {
        sendCommand("dumpObject \"" + escape(obj) + "\" \"" + escape(filename) + "\" \"" + escape(filterMarkup) + "\"");
    }

    @Override
    public void parent(String obj) throws IOException {
        sendCommand("parent \"" + escape(obj) + "\"");
    }

    @Override
    public void setInspecting(boolean inspecting) throws IOException {
        // The flag is sent as 1 or 0.
        sendCommand("inspecting " + (inspecting == true ? 1 : 0));
    }

    @Override
    public void getObjectsExistence(final List<String> names) throws IOException {
        // The names are stored before sending, so the "@checked:" reply can be matched to them by
        // position. Each name is sent as its own quoted, escaped argument.
        objectNames = names;
        StringBuilder sb = new StringBuilder();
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
        sendCommand("highlightObject \"" + escape(obj) + "\"");
    }

    @Override
    public void clearHighlightObject() throws IOException {
        sendCommand("clearHighlight");
    }

    /**
     * Sends nothing when the capabilities string is empty.
     */
    private void sendIDECapabilities() throws IOException {
        String ideCaps = ToolsFactory.getToolsCapabilities().ideCapabilitiesToString();
        if (ideCaps.length() > 0)
            sendCommand("setIDECapabilities " + ideCaps);
    }

    /**
     * Scans from start and skips the character after each backslash, so an escaped quote does not
     * match. Returns -1 when no unescaped c is found.
     */
    private static int unescapedIndexOf(String s, char c, int start) {
        for (int i = start; i < s.length(); ++i) {
            if (s.charAt(i) == '\\')
                ++i;
            else if (s.charAt(i) == c)
                return i;
        }

        return -1;
    }

        /**
         * Escapes strings for the spy by adding backslash escapes for
         * backslashes, quotes, tabs and newlines, and hex or unicode
         * escapes for non-ASCII characters.
         */
        public static String escape(final String s) {
            StringBuilder e = new StringBuilder();

            for(int i=0; i<s.length(); ++i) {
                final char c = s.charAt(i);

                // Backslash and quote are escaped first so the quoted arguments in commands can be
                // split safely, and tab and newline become \t and \n so a command stays on one
                // line.
                if (c == '\\')
                    e.append("\\\\");
                else if (c == '\"')
                    e.append("\\\"");
                else if (c == '\t')
                    e.append("\\t");
                else if (c == '\n')
                    e.append("\\n");
                else if (c > 0xff) {
                    StringBuffer buf = new StringBuffer(Integer.toHexString(c));
                    if (buf.length() == 3) {
                        buf.insert(0, "\\u0");

                    } else
                        buf.insert(0, "\\u");
                    e.append(buf.toString());

                } else if (c > 0x7f)
                    e.append("\\x" + Integer.toHexString(c));
                else
                    e.append(c);
            }

            return e.toString();
        }

    public static String unescape(final String s) {
        int inEscapeCounter = 0;
        boolean unicode = false;
        char[] unicodeChar = new char[4];
        boolean hex = false;
        StringBuilder u = new StringBuilder();

        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);

            // inEscapeCounter tracks position: 0 means outside an escape, 1 means just after a
            // backslash, and 2 or more means reading hex digits.
            if (inEscapeCounter == 0) {
                switch (c) {
                    case '\\':
                        ++inEscapeCounter;
                        break;

                    default:
                        u.append(c);
                        break;
                }
            } else if (inEscapeCounter == 1) {
                switch (c) {
                    case 't':
                        u.append('\t');
                        --inEscapeCounter;
                        break;

                    case 'n':
                        u.append('\n');
                        --inEscapeCounter;
                        break;

                    //1 unicode character: 4 hexadecimal digits
                    case 'u':
                        unicode = true;
                        unicodeChar = new char[4];
                        ++inEscapeCounter;
                        break;

                    //2 hexadecimal digits: ex \x3E
                    case 'x':
                        // A \x escape expects two digits, finishing when the counter reaches 4.
                        hex = true;
                        unicodeChar = new char[2];
                        ++inEscapeCounter;
                        break;

                    default:
                        u.append(c);
                        --inEscapeCounter;
                        break;
                }
            } else {
                if (unicode || hex) {
                    // The counter minus 2 is the digit index. For "\x3E", '3' goes to slot 0 and
                    // 'E' to slot 1, leaving the counter at 4.
                    unicodeChar[inEscapeCounter - 2] = c;
                    ++inEscapeCounter;
                }

                //finish the unicode escape sequence
                if ((unicode && inEscapeCounter == 6) || (hex && inEscapeCounter == 4)) {
                    // The collected digits are parsed as hex. "3E" gives code 62, which is
                    // appended as one char, and the escape state is reset.
                    int code = Integer.parseInt(String.valueOf(unicodeChar), 16);
                    u.append((char)code);
                    inEscapeCounter = 0;
                    unicode = false;
                    hex = false;
                }
            }
        }

        return u.toString();
    }

    /**
     * Returns the scheme given to the constructor.
     */
    @Override
    public int getNamingScheme() {
        return namingScheme;
    }

    @Override
    public void requestTitanData(String objectName, String tempFileName) throws IOException {
        // Like grabWindow, this tells listeners first and then sends the request. The reply
        // arrives as "@retrieveTitan" or "@retrieveTitan fail".
        notifyAboutToGrabWindow();
        sendCommand("retrieveTitan \"" + escape(objectName) + "\" \""
                + escape(tempFileName) + "\"");
    }

}
