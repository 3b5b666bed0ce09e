/*
 * Tests the static helpers of ObjectMapUtils: splitting a nested real name into the real names it
 * contains, turning a real name into symbolic names by asking an inspect runner, finding reference
 * cycles in an object map, recognising symbolic name strings, and copying missing entries into a
 * map. Before every test, setUp puts a DummyObjectMap into the shared field; it answers every
 * lookup with a miss. Tests that need stored names build their own ObjectMap in a local variable
 * that hides the field. Spy stubs answer symbolicName at once, during the call, by handing the
 * result to the listener held in DummySpy. That answer can only arrive if ObjectMapUtils
 * registered a listener through addEventListener first.
 */
package com.cyvafen.squish.model.spy.test;

import com.cyvafen.squish.internal.objectmap.ObjectMap;
import com.cyvafen.squish.model.objectmap.IObjectMap;
import com.cyvafen.squish.model.objectmap.IObjectMapChangeListener;
import com.cyvafen.squish.model.objectmap.IRealName;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.objectmap.ObjectMapFactory;
import com.cyvafen.squish.model.objectmap.RealNameParsingException;
import com.cyvafen.squish.model.objectmap.SymbolicAndRealNames;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.model.spy.ITestSpyEventListener;
import com.cyvafen.squish.model.spy.ITestSpyListener;
import com.cyvafen.squish.model.spy.ObjectMapInvalidException;
import com.cyvafen.squish.model.spy.ObjectMapUtils;
import com.cyvafen.squish.util.SystemProcess;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

/**
 * JUnit 3 style case: setUp runs before each test method, so no test sees map entries left over by
 * another.
 */
public class ObjectMapUtilsTest extends TestCase {
    /**
     * Always a DummyObjectMap after setUp. Tests that call put on a real map declare their own
     * local map instead of using this field.
     */
    private IObjectMap map;


    /**
     * Map stub that holds nothing. containsKey and containsValue return false and get returns
     * null, so a symbolic name is never resolved through this map. Each symbolic name must come
     * from the spy instead.
     */
    class DummyObjectMap implements IObjectMap {
        public void addObjectMapChangeListener(IObjectMapChangeListener l){}
        public void changeSymbolicName(String oldname, String newname) {}
        public void clear() {}
        public boolean containsKey(String key) {return false;}
        public boolean containsValue(IRealName value) {return false;}
        public IObjectMap deepCopy() { return null; }
        public List<String> findNamesReferencingSymbolicName(String symbolicName) { return null; }
        /**
         * Any lookup misses, so every nested real name in a test that uses this map stays
         * unresolved.
         */
        public IRealName get(String key) { return null; }
        public boolean isEmpty() {return false;}
        public IRealName put(String k, IRealName v) { return null; }
        public IRealName remove(String k) { return null; }
        public void removeObjectMapChangeListener(IObjectMapChangeListener l) {}
        public int size() { return 0; }
        public Set<String> symbolicNames() { return null; }
        public Iterator<String> iterator() { return null; }
        public void read(Reader r) throws IOException {}
        public void write(Writer w) throws IOException {}
    }


    /**
     * Inspect runner stub with no side effects. Its only state is the event listener, which
     * anonymous subclasses in the tests use to reply to symbolicName.
     */
    class DummySpy implements IInspectRunner {

        /**
         * Holds a single listener; protected so the anonymous subclasses below can call
         * symbolicNameReceived on it. It stays null until addEventListener runs.
         */
        protected ITestSpyEventListener listener = null;

        /**
         * Replaces any earlier listener rather than adding a second one, so only the most recent
         * registration receives replies.
         */
        public void addEventListener(ITestSpyEventListener l) {
            listener = l;
        }

        public void addSpyListener(ITestSpyListener listener) {}
        public void convertName(String obj, int namingScheme)
                throws IOException {}
        public void getObjectsExistence(List<String> names) throws IOException {}
        public void grabWindow(String obj, String filename) throws IOException {}
        public void listMethods(String obj) throws IOException {}
        public void listObjects() throws IOException {}
        public void listObjects(String obj) throws IOException {}
        public void listProps(String obj) throws IOException {}
        public void listProps(String obj, String prop) throws IOException {}
        public void pick() throws IOException {}
        public void pickStop() throws IOException {}
        /**
         * Clears the slot whatever listener is passed in. A symbolicName reply after this point
         * would hit a null listener.
         */
        public void removeEventListener(ITestSpyEventListener l) {
            listener = null;
        }
        public void removeSpyListener(ITestSpyListener listener) {}
        public void retrieve(String obj, Collection<String> props)
                throws IOException {}
        public void setInspecting(boolean inspecting) throws IOException {}
        public void retrieveTable(String obj, String filename)
                throws IOException {
        }
        public void saveObjectDump(String obj,
                String filename,
                String filterMarkup) throws IOException {
        }
        public void parent(String obj) throws IOException {
        }
        /**
         * Does nothing here. Each test that needs symbolic names overrides it to reply
         * synchronously through the listener.
         */
        public void symbolicName(String realName) throws IOException {
        }
        public void terminate() throws IOException {
        }
        public void attachToProcess(SystemProcess process) {}
        public int getAutId() {
            return 0;
        }
        public SystemProcess getProcess() {
            return null;
        }
        public int getNamingScheme() {
            return 0;
        }
        public void reloadObjectMap() throws IOException {
        }
        public void highlightObject(String absname) throws IOException {
        }
        public void clearHighlightObject() throws IOException {
        }
        public void requestTitanData(String objectName, String tempFileName) throws IOException {
        }
    }


    /**
     * Calls the TestCase setUp first, then swaps in a fresh empty stub map.
     */
    protected void setUp() throws Exception {
        super.setUp();
        map = new DummyObjectMap();
    }


    /**
     * getAllRealNames returns one entry for each nesting level. The order is innermost first and
     * the full name last: the container value, then the aboveObject value, then the whole string,
     * which makes 3 entries.
     */
    public void testGetAllRealNames() throws Exception {
        String realName = "{aboveObject={container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        List<IRealName> actualRealNames =
            ObjectMapUtils.getAllRealNames(map,
                                           realName);

        // Three levels: the outer name, its aboveObject value, and that value's container value.
        assertEquals(3, actualRealNames.size());

        // The innermost level has no nested braces of its own, so it comes first.
        assertEquals("{class='Notepad' type='WindowsControl'}",
                     actualRealNames.get(0).toString());
        assertEquals("{container={class='Notepad' type='WindowsControl'}" +
                     " type='MenuBar'}",
                     actualRealNames.get(1).toString());
        assertEquals(realName,
                     actualRealNames.get(2).toString());
    }


    /**
     * A dotted hierarchical name contains no brace-delimited property values, so nothing inner is
     * split out.
     */
    public void testGetAllRealNamesHierarchical() throws RealNameParsingException {
        String realName = "Notepad.MenuBar.Edit";

        List<IRealName> actualRealNames =
            ObjectMapUtils.getAllRealNames(map,
                                           realName);

        // Only the name itself is returned, unchanged.
        assertEquals(1, actualRealNames.size());

        assertEquals(realName,
                actualRealNames.get(0).toString());
    }


    /**
     * Unlike getAllRealNames, this helper leaves out the name passed in. The same three-level
     * string therefore yields 2 entries, not 3.
     */
    public void testGetAllInnerRealNames() throws Exception {
        String realName = "{aboveObject={container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        // Takes a parsed IRealName, where getAllRealNames above takes the raw string.
        IRealName rn = ObjectMapFactory.createRealNameFromString(realName);
        List<IRealName> actualRealNames =
            ObjectMapUtils.getAllInnerRealNames(map, rn);

        // Only the container and aboveObject values; the outer name itself is absent.
        assertEquals(2, actualRealNames.size());

        assertEquals("{class='Notepad' type='WindowsControl'}",
                     actualRealNames.get(0).toString());
        assertEquals("{container={class='Notepad' type='WindowsControl'}" +
                     " type='MenuBar'}",
                     actualRealNames.get(1).toString());

        // The second half shows symbolic references inside a real name being looked up in the
        // given map rather than kept as text.
        String windowName = ":Hello_Window";
        IObjectMap om = new ObjectMap();
        // Maps the window symbol to a real name with no properties, which prints as "{}".
        om.put(windowName, ObjectMapFactory.createRealNameFromMultiPropertyString("{}"));
        realName = "{leftWidget={caption='Foo' type='Label' visible='true' " +
                "window='" + windowName + "'} type='Combobox' visible='true' window='" + windowName + "'}";
        rn = ObjectMapFactory.createRealNameFromString(realName);
        // A real ObjectMap this time, so the two window=':Hello_Window' references can be
        // resolved.
        actualRealNames = ObjectMapUtils.getAllInnerRealNames(om, rn);

        // Both window references are resolved separately and both results are kept: two "{}"
        // entries plus the leftWidget value. Equal results are not merged.
        assertEquals(3, actualRealNames.size());

        assertEquals("{}", actualRealNames.get(0).toString());
        assertEquals("{}", actualRealNames.get(1).toString());
        // The leftWidget value keeps its window property as the reference text; only its resolved
        // target was listed separately.
        assertEquals("{caption='Foo' type='Label' visible='true' " +
                "window=':Hello_Window'}", actualRealNames.get(2).toString());
    }

    /**
     * The full path: the spy supplies a symbolic name for each nesting level. The result has the
     * picked object's own symbolic name, its original real name, and a version where the direct
     * child is replaced by that child's symbol.
     */
    public void testGetSymbolicAndRealNamesBasic() throws Exception {
        String inner = "{class='Notepad' type='WindowsControl'}";

        String middle = "{container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'}";

        String outer = "{aboveObject={container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'} type='Edit'}";


        // Replies only for the three known levels. Any other real name gets no reply at all,
        // because there is no else branch here.
        IInspectRunner spy = new DummySpy() {
            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{class='Notepad' type='WindowsControl'}"))
                    listener.symbolicNameReceived(":NP", realName);
                else if (realName.equals("{container={class='Notepad' " +
                        "type='WindowsControl'} type='MenuBar'}"))
                    listener.symbolicNameReceived(":MB", realName);
                else if (realName.equals("{aboveObject={container={class='Notepad' " +
                    "type='WindowsControl'} type='MenuBar'} type='Edit'}"))
                    listener.symbolicNameReceived(":EDIT", realName);
            }
        };

        String realName = "{aboveObject={container={class='Notepad' " +
        "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        // The three-argument overload. Its result includes the outer object's own symbol, as the
        // assertions below show.
        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName);

        assertEquals(":EDIT", actual.symbolicName);
        assertEquals(realName, actual.realName);
        // Only the aboveObject value is replaced by ':MB'. The deeper container, ':NP', stays
        // inside the entry for :MB rather than showing in this string.
        assertEquals("{aboveObject=':MB' type='Edit'}",
                actual.realNameWithSymbolicReferences);

        // One entry for each nesting level: :NP, :MB and :EDIT.
        assertEquals(3, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":NP"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":MB"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":EDIT"));
    }

    /**
     * Braces inside quoted values must not count as nesting. 'Note}pad' holds a closing brace and
     * 'Me{nuBar' an opening one. The symbols ':N}P' and ':M{B' likewise contain braces.
     */
    public void testGetSymbolicAndRealNamesStringsIncludeBraces() throws Exception {
        String inner = "{class='Note}pad' type='WindowsControl'}";

        String middle = "{container={class='Note}pad' " +
            "type='WindowsControl'} type='Me{nuBar'}";

        String outer = "{aboveObject={container={class='Note}pad' " +
            "type='WindowsControl'} type='Me{nuBar'} type='Edit'}";


        // Same replies as the basic test, but with the braces embedded in the values.
        IInspectRunner spy = new DummySpy() {
            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{class='Note}pad' type='WindowsControl'}"))
                    listener.symbolicNameReceived(":N}P", realName);
                else if (realName.equals("{container={class='Note}pad' " +
                        "type='WindowsControl'} type='Me{nuBar'}"))
                    listener.symbolicNameReceived(":M{B", realName);
                else if (realName.equals("{aboveObject={container={class='Note}pad' " +
                    "type='WindowsControl'} type='Me{nuBar'} type='Edit'}"))
                    listener.symbolicNameReceived(":EDIT", realName);
                else
                    throw new RuntimeException("Unexpected Request for symbolic name (realName=" +
                            realName + ")");
            }
        };

        String realName = "{aboveObject={container={class='Note}pad' " +
        "type='WindowsControl'} type='Me{nuBar'} type='Edit'}";

        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName);

        assertEquals(":EDIT", actual.symbolicName);
        assertEquals(realName, actual.realName);
        // The reference is written with the symbol text exactly as the spy supplied it, braces
        // included, between single quotes.
        assertEquals("{aboveObject=':M{B' type='Edit'}",
                actual.realNameWithSymbolicReferences);

        assertEquals(3, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":N}P"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":M{B"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":EDIT"));
    }


    /**
     * With the fourth argument false, the outer object's own symbol is left out of the result.
     */
    public void testGetInnerSymbolicAndRealNames() throws Exception {
        String inner = "{class='Notepad' type='WindowsControl'}";

        String middle = "{container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'}";

        String outer = "{aboveObject={container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        IInspectRunner spy = new DummySpy() {
            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{class='Notepad' type='WindowsControl'}"))
                    listener.symbolicNameReceived(":NP", realName);
                else if (realName.equals("{container={class='Notepad' " +
                        "type='WindowsControl'} type='MenuBar'}"))
                    listener.symbolicNameReceived(":MB", realName);
                else if (realName.equals("{aboveObject={container={class='Notepad' " +
                    "type='WindowsControl'} type='MenuBar'} type='Edit'}"))
                    listener.symbolicNameReceived(":EDIT", realName);
                else
                    throw new RuntimeException("Unexpected Request for symbolic name (realName=" +
                            realName + ")");
            }
        };


        String realName = "{aboveObject={container={class='Notepad' " +
        "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        // false here gives the same replacement string as the three-argument call, but no
        // symbolicName for the whole object.
        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName, false);

        // The spy could answer ':EDIT' for the full name, yet the result leaves the symbolic name
        // null.
        assertEquals(null, actual.symbolicName);
        assertEquals(realName, actual.realName);
        assertEquals("{aboveObject=':MB' type='Edit'}",
                actual.realNameWithSymbolicReferences);

        // Only the two inner levels, :NP and :MB.
        assertEquals(2, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":NP"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":MB"));
    }


    /**
     * The innermost value is already a symbolic reference (':conta iner', with a space). So there
     * are only two levels with real names of their own, and the reference needs no lookup.
     */
    public void testGetInnerSymbolicAndRealNamesContainsSymbolicNames() throws Exception {
        String inner = ":conta iner";

        String middle = "{container=':conta iner' type='MenuBar'}";

        String outer = "{aboveObject={container=':conta iner' " +
        "type='MenuBar'} type='Edit'}";

        // Has no case for ':conta iner'; any request for it would fall into the throwing else
        // branch.
        IInspectRunner spy = new DummySpy() {

            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{container=':conta iner' type='MenuBar'}"))
                    listener.symbolicNameReceived(":MB", realName);
                else if (realName.equals("{aboveObject={container=':conta iner' " +
                    "type='MenuBar'} type='Edit'}"))
                    listener.symbolicNameReceived(":EDIT", realName);
                else
                    throw new RuntimeException("Unexpected Request for symbolic name (realName=" +
                            realName + ")");
            }
        };

        String realName = "{aboveObject={container=':conta iner' " +
        "type='MenuBar'} type='Edit'}";

        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName, false);

        assertEquals(null, actual.symbolicName);
        assertEquals(realName, actual.realName);
        // The ':conta iner' reference stays inside the :MB entry, and the outer string only swaps
        // in ':MB'.
        assertEquals("{aboveObject=':MB' type='Edit'}",
                actual.realNameWithSymbolicReferences);

        // The existing reference adds no entry, and false leaves out :EDIT, so only :MB remains.
        assertEquals(1, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":MB"));
    }


    /**
     * Same input as the previous test, but with the fourth argument true.
     */
    public void testSymbolicAndRealNamesContainsSymbolicNames() throws Exception {
        String inner = ":conta iner";

        String middle = "{container=':conta iner' type='MenuBar'}";

        String outer = "{aboveObject={container=':conta iner' " +
        "type='MenuBar'} type='Edit'}";

        IInspectRunner spy = new DummySpy() {

            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{container=':conta iner' type='MenuBar'}"))
                    listener.symbolicNameReceived(":MB", realName);
                else if (realName.equals("{aboveObject={container=':conta iner' " +
                    "type='MenuBar'} type='Edit'}"))
                    listener.symbolicNameReceived(":EDIT", realName);
                else
                    throw new RuntimeException("Unexpected Request for symbolic name (realName=" +
                            realName + ")");
            }
        };

        String realName = "{aboveObject={container=':conta iner' " +
        "type='MenuBar'} type='Edit'}";

        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName, true);

        // true brings back the outer symbol.
        assertEquals(":EDIT", actual.symbolicName);
        assertEquals(realName, actual.realName);
        assertEquals("{aboveObject=':MB' type='Edit'}",
                actual.realNameWithSymbolicReferences);

        // :MB plus :EDIT; the reference already present still adds nothing.
        assertEquals(2, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":MB"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":EDIT"));
    }


    /**
     * A mixed name: a brace part followed by a dotted path. The spy would answer for the inner
     * window and web view levels, but the result below does not use those answers.
     */
    public void testGetSymbolicAndRealNamesMixedName() throws ObjectMapInvalidException {
        String inner = "{type='UIWindow' visible='1'}";

        String middle = "{type='UIWebView' visible='1' window={type='UIWindow' visible='1'}}";

        // The brace part is followed by .DOCUMENT.HTML1.BODY1, which makes the whole string
        // hierarchical.
        String outer = "{type='UIWebView' visible='1' window={type='UIWindow' visible='1'}}.DOCUMENT.HTML1.BODY1";


        IInspectRunner spy = new DummySpy() {
            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{type='UIWindow' visible='1'}"))
                    listener.symbolicNameReceived(":wind", realName);
                else if (realName.equals("{type='UIWebView' visible='1' " +
                        "window={type='UIWindow' visible='1'}}"))
                    listener.symbolicNameReceived(":webv", realName);
                else if (realName.equals("{type='UIWebView' visible='1' " +
                        "window={type='UIWindow' visible='1'}}.DOCUMENT.HTML1.BODY1"))
                    listener.symbolicNameReceived(":body", realName);
                else
                    throw new RuntimeException("Unexpected Request for symbolic name (realName=" +
                                realName + ")");
            }
        };

        String realName = "{type='UIWebView' visible='1' window={type='UIWindow' visible='1'}}.DOCUMENT.HTML1.BODY1";

        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName, true);

        assertEquals(":body", actual.symbolicName);
        assertEquals(realName, actual.realName);
        // Hierarchical real name is returned as is!
        assertEquals(realName, actual.realNameWithSymbolicReferences);

        // Only the full object's symbol is recorded. ':wind' and ':webv' are missing even though
        // the spy knows them.
        assertEquals(1, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":body"));
    }


    /**
     * The map already holds ':Hello_Window', and the picked real name refers to it by symbol. The
     * result must still contain three complete entries, each with fully populated properties.
     */
    public void testGetSymbolicAndRealNamesWithNonEmptyMap() throws Exception {
        String window = "{title='Hello' type='Window' visible='1'}";
        String windowSym = ":Hello_Window";

        // The label's window property is already a reference, so only the label's own real name
        // needs a symbol.
        String left = "{text='Foo' type='Label' visible='1' " +
            "window=':Hello_Window'}";
        String leftSym = ":Hello.Foo_Label";

        String picked = "{leftWidget={text='Foo' type='Label' visible='1' " +
                "window=':Hello_Window'} type='Combobox' " +
                "window=':Hello_Window'}";

        // Expected stored form of the picked object: its leftWidget value is replaced by the
        // label's symbol and its window reference is kept.
        String pickedWithSymRefs = "{leftWidget=':Hello.Foo_Label' " +
                "type='Combobox' window=':Hello_Window'}";

        String pickedSym = ":Hello.Foo_Combobox";


        // Hides the stub field so the window entry can be found.
        IObjectMap map = new ObjectMap();
        map.put(":Hello_Window",
                ObjectMapFactory.createRealNameFromString("{title='Hello' type='Window' visible='1'}"));

        IInspectRunner spy = new DummySpy() {
            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{title='Hello' type='Window' visible='1'}"))
                    listener.symbolicNameReceived(":Hello_Window", realName);
                else if (realName.equals("{text='Foo' type='Label' visible='1' " +
                "window=':Hello_Window'}"))
                    listener.symbolicNameReceived(":Hello.Foo_Label", realName);
                else if (realName.equals("{leftWidget={text='Foo' type='Label' visible='1' " +
                "window=':Hello_Window'} type='Combobox' window=':Hello_Window'}"))
                    listener.symbolicNameReceived(":Hello.Foo_Combobox", realName);
                else
                    throw new RuntimeException("Unexpected Request for symbolic name (realName=" +
                            realName + ")");
            }
        };

        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy,
                    "{leftWidget={text='Foo' type='Label' visible='1' " +
                "window=':Hello_Window'} type='Combobox' window=':Hello_Window'}",
                true);

        assertEquals(":Hello.Foo_Combobox", actual.symbolicName);
        assertEquals("{leftWidget={text='Foo' type='Label' visible='1' " +
            "window=':Hello_Window'} type='Combobox' window=':Hello_Window'}",
                actual.realName);
        assertEquals("{leftWidget=':Hello.Foo_Label' type='Combobox' window=':Hello_Window'}",
                actual.realNameWithSymbolicReferences);

        // check that every entry has a symbolic name and fully set properties
        for (Map.Entry<String, IRealName> symAndRealName : actual.symbolicAndRealNames.entrySet()) {
            assertNotNull(symAndRealName.getKey());

            for (IRealNameProperty p: symAndRealName.getValue()) {
                assertNotNull(p.getName());
                assertNotNull(p.getValue());
                assertNotNull(p.getComparisonType());
            }
        }

        // Window, label and combobox. The window entry comes back even though its symbol was only
        // referenced, never nested in full.
        assertEquals(3, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":Hello_Window"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":Hello.Foo_Combobox"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":Hello.Foo_Label"));

        // The combobox is stored in its referencing form, not fully expanded.
        assertEquals(ObjectMapFactory.createRealNameFromString(pickedWithSymRefs),
                     actual.symbolicAndRealNames.get(":Hello.Foo_Combobox"));
        // The label is stored as it was picked; its window property is still the reference text.
        assertEquals(ObjectMapFactory.createRealNameFromString(left),
                     actual.symbolicAndRealNames.get(":Hello.Foo_Label"));
        // Matches the real name already held in the map for the window symbol.
        assertEquals(ObjectMapFactory.createRealNameFromString(window),
                     actual.symbolicAndRealNames.get(":Hello_Window"));
    }



    /**
     * The same real name is resolved twice with spies that give the innermost level different
     * symbols. The second result must hold only ':NP_new', never ':NP' left over from the first
     * call.
     */
    public void testGetSymbolicAndRealNamesWithChangingObjectMap() throws ObjectMapInvalidException {
        // Description:
        // We add unknown objects after we acquired sym+real names.
        // With this behavior we want to test that the symbolicAndRealNames map in such an object contains
        // precisely the sym+real names that belong to that object
        // (and not some sym+real names with symbolic names from an adjacent object)

        String inner = "{class='Notepad' type='WindowsControl'}";

        String middle = "{container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'}";

        String outer = "{aboveObject={container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        IInspectRunner spy = new DummySpy() {

            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{class='Notepad' type='WindowsControl'}"))
                    listener.symbolicNameReceived(":NP", realName);
                else if (realName.equals("{container={class='Notepad' " +
                        "type='WindowsControl'} type='MenuBar'}"))
                    listener.symbolicNameReceived(":MB", realName);
                else if (realName.equals("{aboveObject={container={class='Notepad' " +
                    "type='WindowsControl'} type='MenuBar'} type='Edit'}"))
                    listener.symbolicNameReceived(":EDIT", realName);
            }
        };


        String realName = "{aboveObject={container={class='Notepad' " +
        "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        // First pass: the stub map stores nothing, so no state from this call can carry into the
        // second.
        SymbolicAndRealNames actual =
            ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName);

        assertEquals(":EDIT", actual.symbolicName);
        assertEquals(realName, actual.realName);
        assertEquals("{aboveObject=':MB' type='Edit'}",
                actual.realNameWithSymbolicReferences);

        assertEquals(3, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":NP"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":MB"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":EDIT"));


        // add a new object
        spy = new DummySpy() {

            public void symbolicName(String realName) throws IOException {
                if (realName.equals("{class='Notepad' type='WindowsControl'}"))
                    listener.symbolicNameReceived(":NP_new", realName);
                else if (realName.equals("{container={class='Notepad' " +
                        "type='WindowsControl'} type='MenuBar'}"))
                    listener.symbolicNameReceived(":MB", realName);
                else if (realName.equals("{aboveObject={container={class='Notepad' " +
                    "type='WindowsControl'} type='MenuBar'} type='Edit'}"))
                    listener.symbolicNameReceived(":EDIT", realName);
            }
        };


        realName = "{aboveObject={container={class='Notepad' " +
            "type='WindowsControl'} type='MenuBar'} type='Edit'}";

        // Same map and real name, new spy.
        actual = ObjectMapUtils.getSymbolicAndRealNames(map, spy, realName);

        assertEquals(":EDIT", actual.symbolicName);
        assertEquals(realName, actual.realName);
        assertEquals("{aboveObject=':MB' type='Edit'}",
                actual.realNameWithSymbolicReferences);

        // Still 3 entries. Containing ':NP_new' shows the map was built afresh from this call's
        // replies.
        assertEquals(3, actual.symbolicAndRealNames.size());
        assertTrue(actual.symbolicAndRealNames.containsKey(":NP_new"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":MB"));
        assertTrue(actual.symbolicAndRealNames.containsKey(":EDIT"));
    }


    /**
     * The smallest cycle: an entry whose container refers to itself.
     */
    public void testObjectMapCyclesAreDetected1() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        map.put(":ref1", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref1'}"));
        assertTrue(ObjectMapUtils.objectMapContainsCycles(map));
    }


    /**
     * A two-entry cycle: :ref1 to :ref2 and back to :ref1.
     */
    public void testObjectMapCyclesAreDetected2() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        map.put(":ref1", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref2'}"));
        map.put(":ref2", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref1'}"));
        assertTrue(ObjectMapUtils.objectMapContainsCycles(map));
    }


    /**
     * A three-entry cycle: :ref1, :ref2, :ref3, then :ref1 again.
     */
    public void testObjectMapCyclesAreDetected3() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        map.put(":ref1", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref2'}"));
        map.put(":ref2", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref3'}"));
        map.put(":ref3", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref1'}"));
        assertTrue(ObjectMapUtils.objectMapContainsCycles(map));
    }


    /**
     * A diamond, not a cycle: :ref3 is reached twice from :ref1, directly through container and
     * through leftLabel and :ref2. Reaching the same entry again along a separate path must not
     * count as a cycle.
     */
    public void testObjectMapNoCyclesProperEnd() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        map.put(":ref1", ObjectMapFactory.createRealNameFromString("{type='FooType' leftLabel=':ref2' container=':ref3'}"));
        map.put(":ref2", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref3'}"));
        map.put(":ref3", ObjectMapFactory.createRealNameFromString("{type='FooType'}"));
        assertFalse(ObjectMapUtils.objectMapContainsCycles(map));
    }

    /**
     * A straight chain of four ending in an entry with no references.
     */
    public void testObjectMapNoCyclesProperEnd1() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        map.put(":ref1", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref2'}"));
        map.put(":ref2", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref3'}"));
        map.put(":ref3", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref4'}"));
        map.put(":ref4", ObjectMapFactory.createRealNameFromString("{type='FooType'}"));
        assertFalse(ObjectMapUtils.objectMapContainsCycles(map));
    }


    /**
     * The chain ends in a nested real name written inline, not a symbolic reference, so there is
     * nothing more to follow.
     */
    public void testObjectMapNoCyclesProperEnd2() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        map.put(":ref1", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref2'}"));
        map.put(":ref2", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref3'}"));
        map.put(":ref3", ObjectMapFactory.createRealNameFromString("{type='FooType' container={type='Bar' title='0815'}}"));
        assertFalse(ObjectMapUtils.objectMapContainsCycles(map));
    }

    /**
     * The last reference names a symbol that is not in the map. That counts as a dead end, not as
     * a cycle.
     */
    public void testObjectMapNoCyclesBrokenEnd() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        map.put(":ref1", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref2'}"));
        map.put(":ref2", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref3'}"));
        map.put(":ref3", ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref0815'}"));
        assertFalse(ObjectMapUtils.objectMapContainsCycles(map));
    }


    /**
     * A ring of 100 entries, so that detection must follow a long path back to its start.
     */
    public void testLargeObjectMapCycleDetection() throws RealNameParsingException {
        IObjectMap map = new ObjectMap();
        int cycleLength = 100;
        // For i from 1 to 99, :ref<i> points at :ref<i+1>. For example, i = 99 puts :ref99
        // pointing at :ref100.
        for (int i=1; i<cycleLength; i++) {
            map.put(":ref" + i, ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref" + (i+1) + "'}"));
        }
        // Closes the ring: :ref100 points back at :ref1.
        map.put(":ref" + cycleLength, ObjectMapFactory.createRealNameFromString("{type='FooType' container=':ref1'}"));

        assertTrue(ObjectMapUtils.objectMapContainsCycles(map));
    }


    /**
     * Only the leading colon decides the result. ":{type='Test'}" counts as symbolic even though
     * the rest looks like a real name, and a bare "Test" does not.
     */
    public void testIsSymbolicName() {
        assertTrue(ObjectMapUtils.isSymbolicNameString(":Test"));
        assertFalse(ObjectMapUtils.isSymbolicNameString("{type='Test'}"));
        assertFalse(ObjectMapUtils.isSymbolicNameString("{type='Test'}.DOCUMENT"));

        assertFalse(ObjectMapUtils.isSymbolicNameString("Test"));
        assertTrue(ObjectMapUtils.isSymbolicNameString(":{type='Test'}"));
        assertTrue(ObjectMapUtils.isSymbolicNameString(":{type='Test'}.DOCUMENT"));
    }


    /**
     * Starts from an empty map. newObj describes a child and its container, and supplies a symbol
     * and a real name for each.
     */
    public void testInjectingObjectsIntoEmptyMap() {
        IObjectMap map = ObjectMapFactory.createMap();
        SymbolicAndRealNames newObj = new SymbolicAndRealNames();
        newObj.realName = "{type='FooType' container={type='ContainerType' title='Foo'}}";
        newObj.realNameWithSymbolicReferences = "{type='FooType' container=':container'}";
        newObj.symbolicName = ":childObject";

        newObj.symbolicAndRealNames = new HashMap<String, IRealName>();
        newObj.symbolicAndRealNames.put(":container",
                ObjectMapFactory.createRealName("{type='ContainerType' title='Foo'}"));
        newObj.symbolicAndRealNames.put(":childObject",
                ObjectMapFactory.createRealName("{type='FooType' container={type='ContainerType' title='Foo'}}"));

        // With the third argument true, only one of the two entries goes in; the size check below
        // shows this. The call still reports that it changed the map.
        boolean sthDone = ObjectMapUtils.injectMissingEntriesIntoOM(newObj, map, true);
        assertTrue(sthDone);

        assertEquals(1, map.size());

        // The two-argument form adds the remaining entry. It returns true again because the map
        // changed.
        sthDone = ObjectMapUtils.injectMissingEntriesIntoOM(newObj, map);
        assertTrue(sthDone);

        assertEquals(2, map.size());
    }


    /**
     * The map already holds :container with a wildcard title match. Injecting must add the missing
     * :childObject and leave the existing entry unchanged.
     */
    public void testInjectingObjectsIntoMapIsNotOverwritingExistingEntries() {
        IObjectMap map = ObjectMapFactory.createMap();
        map.put(":container", ObjectMapFactory.createRealName("{type='ContainerType' title~='F*o'}"));

        SymbolicAndRealNames newObj = new SymbolicAndRealNames();
        newObj.realName = "{type='FooType' container={type='ContainerType' title='Foo'}}";
        newObj.realNameWithSymbolicReferences = "{type='FooType' container=':container'}";
        newObj.symbolicName = ":childObject";

        newObj.symbolicAndRealNames = new HashMap<String, IRealName>();
        newObj.symbolicAndRealNames.put(":container",
                ObjectMapFactory.createRealName("{type='ContainerType' title='Foo'}"));
        newObj.symbolicAndRealNames.put(":childObject",
                ObjectMapFactory.createRealName("{type='FooType' container=':container'}"));

        // Returns true because :childObject was added, even though :container was skipped.
        boolean sthDone = ObjectMapUtils.injectMissingEntriesIntoOM(newObj, map);
        assertTrue(sthDone);

        assertEquals(2, map.size());

        // The child is stored in its referencing form, as supplied.
        assertEquals(ObjectMapFactory.createRealName("{type='FooType' container=':container'}"), map.get(":childObject"));
        // The earlier wildcard entry, with title~='F*o', survives; the injected title='Foo' did
        // not replace it.
        assertEquals(ObjectMapFactory.createRealName("{type='ContainerType' title~='F*o'}"), map.get(":container"));
    }

}
