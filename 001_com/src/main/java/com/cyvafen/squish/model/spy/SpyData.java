/*
 * Keeps a client-side model of the objects, properties and methods reported by one or more inspect
 * runners (ISpy), and turns the user's checks into verification-point edits. Requests go out
 * through ISpy calls such as listObjects, listProps, listMethods, pick and getObjectsExistence.
 * Answers come back asynchronously through the ITestSpyEventListener callbacks, which update the
 * per-spy maps and pass each change on to the registered ISpyDataEventListeners. convertName,
 * getSymbolicName and checkObjectExistence instead block the caller on a monitor until the
 * matching callback arrives or COMMUNICATION_TIMEOUT runs out. Checked state lives in
 * checkedObjects and checkedProperties and is kept in step with the model passed to
 * registerVPModel, which must be called before checks have any effect.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.runner.Spy;
import com.cyvafen.squish.model.verificationpoint.IObjectPropertiesVerification;
import com.cyvafen.squish.model.verificationpoint.ISPListener;
import com.cyvafen.squish.model.verificationpoint.IScreenshotVerification;
import com.cyvafen.squish.model.verificationpoint.IVerification;
import com.cyvafen.squish.model.verificationpoint.IVerificationPointCreationModel;
import com.cyvafen.squish.model.verificationpoint.IVerificationPointModel;
import com.cyvafen.squish.model.verificationpoint.VPType;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.IRunnerManagerAdapter;
import com.cyvafen.squish.runner.IRunnerProcessListener;
import com.cyvafen.squish.util.EventDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SpyData implements ITestSpyEventListener, ISpyData {

    /**
     * Spies currently attached, in arrival order; setSpy adds them and spyQuitted removes them,
     * and the count decides what getRootObjects returns.
     */
    private final Collection<ISpy> inspectRunners;

    /**
     * Objects with at least one checked property; propertyChecked adds an object on its first
     * checked property and removes it when the last one is unchecked.
     */
    private final List<SpyObject> checkedObjects;
    /**
     * Identifying object name to absolute names of its checked properties; a property checked
     * twice is listed twice, and each uncheck removes one occurrence.
     */
    private final Map<String, List<String>> checkedProperties;
    /**
     * Converted name to identifying name, filled by spyNameToSymbolicName and read when the
     * verification model reports a removal, to find the SpyObject behind a verification's object
     * name.
     */
    private final Map<String, String> spyNames;
    /**
     * Per spy, identifying name to object; the inner TreeMap is created lazily and keeps each
     * spy's objects in name order.
     */
    private final Map<ISpy, Map<String, SpyObject>> objects = new HashMap<ISpy, Map<String, SpyObject>>();
    /**
     * Object whose root property list arrived last; getRootProperties and getMethods read from it.
     */
    private SpyObject activeObject;

    private IVerificationPointCreationModel vpCreation;
    private IVerificationPointModel vpModel;

    private final EventDispatcher<ISpyDataEventListener> modelListeners;

    /**
     * Zero-length result returned while sub-properties are still being fetched from the spy.
     */
    private final SpyObjectProperty[] EMPTY_PROP_ARRAY = new SpyObjectProperty[0];

    /**
     * Temp file and object remembered between grabScreenshot and pixmapReceived; a second grab
     * before the first pixmap arrives overwrites both.
     */
    private String pixmapTmpScreenshotFilename;
    private SpyObject pixmapObj;

    public interface PickingEndedListener {
        void pickingEnded(SpyObject obj);
    }
    /**
     * Callback for the pick in progress, set by pick and called then cleared by picked or
     * stopPicking.
     */
    private PickingEndedListener currentPickingEndedListener;
    private Object pickingLock = new Object();

    /**
     * Guards the busy flag, the merge of existence replies and the wait for them.
     */
    private final Object objectExistenceLock = new Object();
    private boolean inObjectExistenceCheck = false;
    private final Map<String, Boolean> objectExistenceObjects;
    /**
     * Number of runners whose existence reply is still outstanding; each reply decrements it.
     */
    private final AtomicInteger objectExistenceRunnerCount   = new AtomicInteger(0);

    /**
     * One-shot mailbox: the callback sets obj and condMet under the object's monitor and notifies,
     * and the waiter tests condMet before waiting, so a reply that comes before the wait starts is
     * not lost.
     */
    protected static class WaitObject<T> {
        public boolean condMet = false;
        public T obj = null;
    }

    /**
     * Milliseconds, as taken by Object.wait: each blocking request waits up to 60 seconds.
     */
    protected static final int COMMUNICATION_TIMEOUT = 60000;

    public SpyData(IRunnerManager runnerMgr) {
        inspectRunners = new LinkedList<ISpy>();

        checkedObjects = new ArrayList<SpyObject>();
        checkedProperties = new HashMap<String, List<String>>();
        spyNames = new HashMap<String, String>();

        modelListeners = new EventDispatcher<ISpyDataEventListener>();
        objectExistenceObjects = new HashMap<String, Boolean>();

        // When inspection stops, the cached objects and active object are dropped; checked state
        // and the static symbolic-name cache are left as they are.
        runnerMgr.addRunnerEventListener(new IRunnerManagerAdapter() {
            public void inspectingStarted(ISpy spy, boolean recorderIsPaused) {}
            private void clear() {
                objects.clear();
                activeObject = null;
                for (ISpyDataEventListener l : modelListeners) {
                    try {
                        l.clear();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            }
            public void inspectingStopped(ISpy spy) {
                clear();
            }
            public void vpCreationStarted(boolean recorderIsPaused) {}
            public void vpCreationEnded(boolean recorderWasPaused) {}
        });

        runnerMgr.addInspectRunnerProcessListener(new IRunnerProcessListener<ISpy>() {
             // Each inspect process that starts is attached through setSpy, so its replies reach
             // this model.
             public void started(ISpy runner)   { setSpy(runner); }
             public void ended(ISpy runner)     {}
        });
    }

    /**
     * An object with the same identifying name in the same spy replaces the earlier one.
     */
    private void addObject(SpyObject o) {
        if (!objects.containsKey(o.getSpy()))
            objects.put(o.getSpy(), new TreeMap<String, SpyObject>());

        objects.get(o.getSpy()).put(o.getIdentifyingName(), o);
    }

    /**
     * Only sends the request; the saved file is picked up in pixmapReceived once the spy reports
     * the pixmap.
     */
    public void grabScreenshot(SpyObject obj) throws IOException {
        pixmapTmpScreenshotFilename = File.createTempFile("squish-screenshot", ".xpm").getAbsolutePath();
        pixmapObj = obj;
        obj.getSpy().grabWindow(pixmapObj.getIdentifyingName(), pixmapTmpScreenshotFilename);
    }

    /**
     * Returns the stored real name without a round trip; otherwise asks the spy and blocks until
     * convertedNameReceived fires or the timeout passes.
     */
    public String convertName(final SpyObject obj, int namingScheme) throws IOException {
        if (obj.getRealName() != null)
            return obj.getRealName();

        final WaitObject<String> lock = new WaitObject<String>();

        ITestSpyEventListener l = new TestSpyEventAdapter() {
            public void convertedNameReceived(String convertedName) {
                synchronized (lock) {
                    lock.condMet = true;
                    lock.obj = convertedName;
                    lock.notifyAll();
                }
            }
        };

        // The listener is registered before the request is sent, so a fast reply cannot arrive
        // unobserved.
        obj.getSpy().addEventListener(l);
        try {
            obj.getSpy().convertName(obj.getIdentifyingName(), namingScheme);
            // Waits once; after a timeout, an interrupt or a wakeup without a reply, condMet stays
            // false and the check below throws IOException.
            synchronized (lock) {
                if (!lock.condMet)
                    lock.wait(SpyData.COMMUNICATION_TIMEOUT);
            }
        } catch (InterruptedException e) {
            Logging.logException(e);
        } finally {
            // Removed whatever happened, so later replies no longer write into this lock.
            obj.getSpy().removeEventListener(l);
        }

        if (!lock.condMet)
            throw new IOException(Messages.getString("SpyData.4")); //$NON-NLS-1$

        // Stored so the next call for this object skips the round trip.
        obj.setRealName(lock.obj);
        return lock.obj;
    }

    /**
     * Shared by all instances: per spy, real name to symbolic name. Only getSymbolicName fills it
     * and only invalidateCache empties it; quitting spies are not removed.
     */
    static private Map<ISpy, Map<String, String>> realToSymbolicNamesCache = new HashMap<ISpy, Map<String, String>>();

    /**
     * Null means a miss, both for an unknown spy and an unknown name.
     */
    static private String checkCache(ISpy spy, String realName) {
        if (!realToSymbolicNamesCache.containsKey(spy))
            return null;

        Map<String, String> cache = realToSymbolicNamesCache.get(spy);
        if (!cache.containsKey(realName))
            return null;

        return cache.get(realName);
    }

    static private void putIntoCache(ISpy spy, String realName, String symbolicName) {
        if (!realToSymbolicNamesCache.containsKey(spy))
            realToSymbolicNamesCache.put(spy, new HashMap<String, String>());

        realToSymbolicNamesCache.get(spy).put(realName, symbolicName);
    }

    static public void invalidateCache() {
        realToSymbolicNamesCache.clear();
    }

    /**
     * Same blocking pattern as convertName, with the answer kept in the static cache; the realName
     * passed with the reply is not compared, so the first symbolicNameReceived after the request
     * is taken as the answer.
     */
    static public String getSymbolicName(ISpy spy, String realName) throws IOException {
        String fromCache = checkCache(spy, realName);
        if (fromCache != null) {
            return fromCache;
        }

        final WaitObject<String> lock = new WaitObject<String>();

        ITestSpyEventListener l = new TestSpyEventAdapter() {
            public void symbolicNameReceived(String symbolicName, String rn) {
                synchronized (lock) {
                    lock.condMet = true;
                    lock.obj = symbolicName;
                    lock.notifyAll();
                }
            }
        };

        spy.addEventListener(l);
        try {
            spy.symbolicName(realName);
            synchronized (lock) {
                if (!lock.condMet)
                    lock.wait(SpyData.COMMUNICATION_TIMEOUT);
            }
        } catch (InterruptedException e) {
            Logging.logException(e);
        } finally {
            spy.removeEventListener(l);
        }

        if (!lock.condMet)
            throw new IOException("Did not receive response for last symbolicName call.");

        SpyData.putIntoCache(spy, realName, lock.obj);

        return lock.obj;
    }

    public boolean hasObjectName(String name) {
        for (Entry<ISpy, Map<String, SpyObject>> e : objects.entrySet()) {
            if (e.getValue().containsKey(name))
                return true;
        }

        return false;
    }

    /**
     * A null runner means the name is searched across all spies.
     */
    public boolean hasObjectName(String name, ISpy inspectRunner) {
        if (inspectRunner == null)
            return hasObjectName(name);

        if (objects.containsKey(inspectRunner))
            return objects.get(inspectRunner).containsKey(name);

        return false;
    }

    /**
     * With the same name in several spies, the first match in the HashMap's iteration order is
     * returned, and that order is not defined.
     */
    public SpyObject getObjectForName(String name) {
        if (hasObjectName(name)) {
            for (Entry<ISpy, Map<String, SpyObject>> e : objects.entrySet()) {
                if (e.getValue().containsKey(name))
                    return e.getValue().get(name);
            }
            return null;
        }
        else
            return null;
    }

    public SpyObject getObjectForName(String name, ISpy inspectRunner) {
        if (inspectRunner == null)
            return getObjectForName(name);

        if (objects.containsKey(inspectRunner))
            return objects.get(inspectRunner).get(name);

        return null;
    }

    public void addListener(ISpyDataEventListener l) {
        modelListeners.addListener(l);
    }

    public void removeListener(ISpyDataEventListener l) {
        modelListeners.removeListener(l);
    }

    /**
     * Stores the creation model and its verification model, and listens for removals so the spy
     * view and checked state follow changes made on the verification side.
     */
    public void registerVPModel(IVerificationPointCreationModel vpm) {
        vpCreation = vpm;
        vpModel = vpm.getModel();

        vpModel.addListener(new ISPListener() {
            public void addedVerification(IVerification v) {}
            // objName is a converted name; spyNames maps it to the identifying name. A removed
            // property verification is unchecked through propertyChecked, which also updates
            // vpCreation; a removed screenshot verification only marks the object unchecked for
            // listeners.
            public void removedVerification(String objName, IVerification v, boolean last) {
                try {
                    if (spyNames.containsKey(objName)) {
                        String convObjName = spyNames.get(objName);
                        SpyObject o = getObjectForName(convObjName);

                        if (o != null) {
                            if (v instanceof IObjectPropertiesVerification) {
                                IObjectPropertiesVerification opv = (IObjectPropertiesVerification)v;

                                if (o.hasProperty(opv.getPropertyName())) {
                                    SpyObjectProperty p = o.getProperty(opv.getPropertyName());

                                    propertyChecked(p, false);
                                    for (ISpyDataEventListener l : modelListeners)
                                        try {
                                            l.propertySelectedForVP(p, false);
                                        } catch (Throwable t) {
                                            Logging.logException(t);
                                        }
                                }
                            }
                            else if (v instanceof IScreenshotVerification) {
                                for (ISpyDataEventListener l : modelListeners)
                                    try {
                                        l.objectCheckedStateModified(o, false);
                                    } catch (Throwable t) {
                                        Logging.logException(t);
                                    }
                            }
                        }
                    }
                } catch (ObjectMapInvalidException e) {
                    Logging.logException(e);
                }
            }
            public void addedObject(SpyObject obj) {}
            // Object removal is shown as unchecked only while the model's type is SyncP.
            public void removedObject(SpyObject obj) {
                if (vpModel.getType() == VPType.SyncP)
                    for (ISpyDataEventListener l : modelListeners)
                        try {
                            l.objectCheckedStateModified(obj, false);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
            }
        });
    }

    /**
     * Root objects are those without a parent; an unknown spy gives an empty list.
     */
    public Collection<?> getRootObjectsForSpy(ISpy spy) {
        Collection<SpyObject> rootObjs = new ArrayList<SpyObject>();

        if (objects.containsKey(spy))
            for (SpyObject o : objects.get(spy).values())
                if (!o.hasParent())
                    rootObjs.add(o);

        return rootObjs;
    }

    /**
     * With no spy an empty list, with one spy that spy's root objects, and with several the spies
     * themselves, so a tree shows one top-level node per spy.
     */
    public Collection<?> getRootObjects() {
        if (inspectRunners.size() == 0) {
            return new ArrayList<SpyObject>();
        }
        else if (inspectRunners.size() == 1) {
            return getRootObjectsForSpy(inspectRunners.iterator().next());
        }
        else {
            Collection<ISpy> rootObjs = new ArrayList<ISpy>();

            for (ISpy spy : inspectRunners)
                rootObjs.add(spy);
            return rootObjs;
        }
    }

    public Collection<SpyObjectProperty> getRootProperties() {
        Collection<SpyObjectProperty> rootProps = new ArrayList<SpyObjectProperty>();

        // Root properties are those whose parent is the empty string.
        if (activeObject != null)
            for (SpyObjectProperty p : activeObject.getProperties())
                if (p.parent.equals(""))
                    rootProps.add(p);

        return rootProps;
    }

    public String[] getMethods() {
        if (activeObject != null)
            return activeObject.getMethodsArray();

        return new String[0];
    }

    public SpyObject[] getObjectChildren(SpyObject object) throws IOException {
        return object.getChildrenAsArray();
    }

    /**
     * Sub-properties not fetched yet return an empty array after a listProps request; the answer
     * sets subProperties in propertiesListReceived and notifies listeners, so the caller asks
     * again. For an unknown object nothing is requested.
     */
    public SpyObjectProperty[] getPropertyChildren(SpyObjectProperty prop) throws IOException {
        if (prop.subProperties == null) {
            SpyObject obj = getObjectForName(prop.obj);

            if (obj != null)
                obj.getSpy().listProps(prop.obj, prop.absname());

            return EMPTY_PROP_ARRAY;
        }
        else {
            return prop.subProperties.toArray(new SpyObjectProperty[0]);
        }
    }

    /**
     * Answers arrive through propertiesListReceived, which makes this object active, and
     * methodsListReceived.
     */
    public void objectSelected(SpyObject obj) throws IOException {
        final String objName = obj.getIdentifyingName();

        obj.getSpy().listProps(objName);
        obj.getSpy().listMethods(objName);
    }

    /**
     * While the type is Undefined, a check is dropped if the model already has verifications;
     * otherwise the type becomes ScreenshotVP. Unchecks are always passed to vpCreation.
     */
    public void objectChecked(SpyObject obj, boolean state) throws IOException {
        if (vpModel == null) {
            return;
        }

        if (state && vpModel.getType() == VPType.Undefined) {
            if (vpModel.hasVerifications())
                return;

            vpModel.setType(VPType.ScreenshotVP);
        }

        vpCreation.spyObjectChecked(obj, state);
    }

    /**
     * The type turns into ObjectPropertiesVP only on the first check into an empty, undefined
     * model; unlike objectChecked, a check still proceeds when the type stays undefined.
     */
    public void propertyChecked(SpyObjectProperty prop, boolean isChecked) throws ObjectMapInvalidException {
        try {
            if (vpModel == null)
                return;

            if (isChecked && vpModel.getType() == VPType.Undefined && !vpModel.hasVerifications())
                vpModel.setType(VPType.ObjectPropertiesVP);

            // prop.obj holds the identifying name of the owning object, searched across all spies.
            SpyObject so = getObjectForName(prop.obj);
            String oname = so.getIdentifyingName();
            String pname = prop.absname();

            if (isChecked) {
                if (!checkedProperties.containsKey(oname))
                    checkedProperties.put(oname, new ArrayList<String>());

                checkedProperties.get(oname).add(prop.absname());

                // Listeners hear about the object only on its change from unchecked to checked,
                // not on each further property.
                if (!checkedObjects.contains(so)) {
                    checkedObjects.add(so);

                    for (ISpyDataEventListener l : modelListeners.getItems())
                        try {
                            l.objectCheckedStateModified(so, isChecked);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
                }

                vpCreation.setPropertyChecked(so, prop, isChecked);
            }
            else {
                // Unchecking a property of an object without an entry does nothing: no event and
                // no change to the verification model.
                List<String> chProps = checkedProperties.get(oname);

                if (chProps != null) {
                    chProps.remove(pname);

                    // The object counts as unchecked once its last checked property is gone.
                    if (chProps.isEmpty()) {
                        checkedProperties.remove(oname);
                        checkedObjects.remove(so);

                        for (ISpyDataEventListener l : modelListeners)
                            try {
                                l.objectCheckedStateModified(so, false);
                            } catch (Throwable t) {
                                Logging.logException(t);
                            }
                    }

                    for (ISpyDataEventListener l : modelListeners)
                        try {
                            l.propertySelectedForVP(prop, false);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }

                    // May need two blocking round trips to the spy, each up to the timeout.
                    String symbolicName = spyNameToSymbolicName(so);
                    vpCreation.spyPropertyRemoved(so, prop, symbolicName);
                }
            }
        }
        catch (IOException e) {
            // Spy communication errors reach the caller as ObjectMapInvalidException.
            throw new ObjectMapInvalidException(e);
        }
    }

    public Collection<SpyObject> getCheckedObjects() {
        // The live list is returned, so later checks and unchecks show through it.
        return checkedObjects;
    }

    /**
     * Names no longer found among the object's properties are skipped.
     */
    public Collection<SpyObjectProperty> getCheckedProperties(SpyObject obj) {
        String objName = obj.getIdentifyingName();

        if (checkedProperties.containsKey(objName)) {
            Collection<SpyObjectProperty> props = new ArrayList<SpyObjectProperty>();
            for (String sp : checkedProperties.get(objName))
                if (obj.hasProperty(sp))
                    props.add(obj.getProperty(sp));
            return props;
        }
        else
            return new ArrayList<SpyObjectProperty>();
    }

    /**
     * Registers this model for the spy's event callbacks and adds a quit listener that undoes the
     * registration and drops the spy's objects.
     */
    public void setSpy(ISpy spy) {
        if (spy == null)
            return;

        inspectRunners.add(spy);
        spy.addEventListener(this);
        spy.addSpyListener(new ITestSpyListener() {
            // With assertions enabled, a spyReady call on this listener fails the assertion.
            public void spyReady(ISpy inspectRunner) { assert false; }
            public void spyQuitted(ISpy inspectRunner) {
                inspectRunner.removeEventListener(SpyData.this);
                boolean found = inspectRunners.remove(inspectRunner);
                objects.remove(inspectRunner);
                // With assertions enabled, a quit from a spy that was never attached fails here.
                assert found;
            }
        });
    }

    /**
     * Unchecks all checked properties and clears the checked objects and properties.
     */
    public void cleanChecked() {
        // Iterates over copies because propertyChecked with false removes entries from
        // checkedProperties and its lists during the loop; iterating the live map would throw
        // ConcurrentModificationException.
        for (Entry<String, List<String>> e : new HashMap<String, List<String>>(checkedProperties).entrySet()) {
            String objname = e.getKey();
            List<String> props = new ArrayList<String>(e.getValue());

            // Entries for objects no longer known get no uncheck call and are only dropped by the
            // clear at the end.
            if (hasObjectName(objname))
                for (SpyObjectProperty currProp : getObjectForName(objname).getProperties())
                    for (String propertyToRemove : props)
                        if (currProp.absname().equals(propertyToRemove))
                            try {
                                propertyChecked(currProp, false); // Uncheck the checked property
                            } catch (ObjectMapInvalidException e1) {
                                Logging.logException(e1);
                            }
        }
        checkedObjects.clear();
        checkedProperties.clear();
    }

    /**
     * Converts the identifying name with the spy's naming scheme, records the
     * converted-to-identifying mapping, then looks up the symbolic name; both steps can block.
     */
    public String spyNameToSymbolicName(SpyObject obj) throws IOException {
        String objName = obj.getIdentifyingName();
        String convObjName = convertName(obj, obj.getSpy().getNamingScheme());
        spyNames.put(convObjName, objName);
        return getSymbolicName(obj.getSpy(), convObjName);
    }

    /**
     * Every spy starts picking; picked reports the chosen object and stops the others.
     */
    public void pick(PickingEndedListener pel) {
        currentPickingEndedListener = pel;

        synchronized (pickingLock) {
            for (ISpy spy : inspectRunners) {
                try {
                    spy.pick();
                } catch (IOException e) {
                    Logging.logException(e);
                }
            }
        }
    }

    /**
     * Replies come through objectListReceived, where each root list replaces that spy's whole
     * object map.
     */
    public void refresh() {
        for (ISpy spy : inspectRunners) {
            try {
                spy.listObjects();
            } catch (IOException e) {
                Logging.logException(e);
            }
        }
    }

    /**
     * Only one check runs at a time; a concurrent call fails at once with
     * ConcurrentModificationException instead of waiting. Replies are merged by OR, so a name
     * reported true by one spy and false by another comes back true.
     */
    public Map<String, Boolean> checkObjectExistence(List<String> names) throws IOException {
        synchronized (objectExistenceLock) {
            if (inObjectExistenceCheck) {
                throw new ConcurrentModificationException("Cannot run multiple object existence checks");
            }
            Logging.log().info("objExCheck, setting inObjExCh to true");
            this.inObjectExistenceCheck = true;
        }

        Logging.log().info("objExCheck, setting rnnrCnt to 0; clearing objs");
        this.objectExistenceRunnerCount.set(0);
        objectExistenceObjects.clear();

        // The counter is raised only after a request is sent, so a runner whose request throws is
        // never waited for. An exception here clears the busy flag before it propagates.
        try {
            for (ISpy spy : inspectRunners) {
                spy.getObjectsExistence(names);
                Logging.log().info("objExCheck, increasing rnnrCnt");
                this.objectExistenceRunnerCount.incrementAndGet();
            }
        } catch (IOException e) {
            synchronized (objectExistenceLock) {
                this.inObjectExistenceCheck = false;
            }
            throw e;
        }

        synchronized (objectExistenceLock) {
        	try {
        		Logging.log().info("objExCheck, rnnrCnt == " + objectExistenceRunnerCount.toString());
	            // The wait loops until every runner that was asked has answered or the
	            // communication timeout has passed in total; an interrupt also ends it early;
	            // the check that follows then turns any missing answers into an IOException.
	            long deadline = System.currentTimeMillis() + SpyData.COMMUNICATION_TIMEOUT;
	            // With two runners asked, the count starts at 2; the first reply lowers it to 1
	            // and wakes this loop, which waits again for the time left, and the second reply
	            // ends the loop.
	            while (this.objectExistenceRunnerCount.get() > 0) {
	                long remaining = deadline - System.currentTimeMillis();
	                if (remaining <= 0)
	                    break;
		            this.objectExistenceLock.wait(remaining);
		            Logging.log().info("objExCheck, waited");
	        	}
	            Logging.log().info("objExCheck, rnnrCnt == " + objectExistenceRunnerCount.toString());
	        }
	        catch (InterruptedException e) {
	        	this.inObjectExistenceCheck = false;
	        	Logging.logException(e);
	        }
        }

        // A count above zero means the timeout passed or an interrupt ended the wait.
        if (this.objectExistenceRunnerCount.get() > 0) {
        	this.inObjectExistenceCheck = false;
        	throw new IOException("Did not receive response for last checkObjectExistence call.");
        }

    	Logging.log().info("objExCheck, reset");
        this.inObjectExistenceCheck = false;

        // The map returned is the same one the next check clears.
        return objectExistenceObjects;
    }

    /***************************  ITestSpyEventListener *******************************/

    public void objectListReceived(String parent, List<SpyObject> newObjects) {
        // An empty list is ignored because the spy is taken from the first element.
        if (newObjects.isEmpty())
            return;

        if (parent.equals("")) { // Root objects replace the whole object list of this spy
            if (!objects.containsKey(newObjects.get(0).getSpy()))
                objects.put(newObjects.get(0).getSpy(), new TreeMap<String, SpyObject>());

            objects.get(newObjects.get(0).getSpy()).clear();
        }

        for (SpyObject o : newObjects)
            addObject(o);

        if (!parent.equals("")) { // Assume children all have same parent!
            // The parent is looked up in the same spy as the children.
            SpyObject parentObj = getObjectForName(parent, newObjects.get(0).getSpy());
            parentObj.setChildren(newObjects);
        }

        for (ISpyDataEventListener l : modelListeners.getItems())
            try {
                l.objectsModified(parent, newObjects, newObjects.get(0).getSpy());
            } catch (Throwable t) {
                Logging.logException(t);
            }
    }

    public void propertiesListReceived(String relObjectName, String parent, List<SpyObjectProperty> newProperties, ISpy context) {
        // Properties are added to the object. A root list makes that object active; a sub-list
        // becomes the parent property's subProperties, which getPropertyChildren then returns
        // without asking the spy again.
        SpyObject relatedObject = getObjectForName(relObjectName, context);

        for (SpyObjectProperty p : newProperties)
            relatedObject.addProperty(p);

        if (parent.equals("")) { // Root props
            if (!relatedObject.equals(activeObject))
               activeObject = relatedObject;
        }
        else {
            relatedObject.getProperty(parent).subProperties = newProperties;
        }

        for (ISpyDataEventListener l : modelListeners.getItems())
            try {
                l.propertiesModified(relatedObject, parent);
            } catch (Throwable t) {
                Logging.logException(t);
            }
    }

    public void methodsListReceived(String relObjName, List<String> methods, ISpy context) {
        SpyObject relatedObject = getObjectForName(relObjName, context);

        // The method list is replaced as a whole, not merged.
        relatedObject.clearMethods();

        for (String method : methods)
            relatedObject.addMethod(method);

        for (ISpyDataEventListener l : modelListeners)
            try {
                l.methodsModified();
            } catch (Throwable t) {
                Logging.logException(t);
            }
    }

    public void retrieveListReceived(List<Spy.PropertyAttributes> propertyAttributes) {
    }

    public void objectExistenceReceived(Map<String, Boolean> objExObjects) {
    	Logging.log().info("objExCheck, received");

    	synchronized (objectExistenceLock) {
	        for (Entry<String, Boolean> o : objExObjects.entrySet()) {
	            if (objectExistenceObjects.containsKey(o.getKey())) {
	                boolean oldVal = objectExistenceObjects.get(o.getKey());
	                // For example, an earlier false and a new true for the same name give true.
	                objectExistenceObjects.put(o.getKey(), new Boolean(o.getValue().booleanValue() || oldVal));
	            } else {
	                objectExistenceObjects.put(o.getKey(), o.getValue());
	            }
	        }
	        // Each reply counts as one runner answered, whatever names it holds.
	        this.objectExistenceRunnerCount.decrementAndGet();
	        objectExistenceLock.notifyAll();
    	}
    }

    public void grabWindowFailed() {}
    public void retrieveTableFailed() {}
    public void pixmapReceived() {
        // Runs on a new thread so this callback returns while spyNameToSymbolicName blocks; the
        // temp file is deleted once the screenshot is added.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String symbolicName = spyNameToSymbolicName(pixmapObj);
                    vpCreation.addScreenshot(symbolicName, pixmapTmpScreenshotFilename, "XPM"); //$NON-NLS-1$
                    new File(pixmapTmpScreenshotFilename).delete();
                } catch (IOException e) {
                    Logging.logException(e);
                }
            }
        }).start();
    }
    public void aboutToGrabWindow() {}
    public void convertedNameReceived(String convertedName) {}
    public void symbolicNameReceived(String symbolicName, String realName) {}

    public void stopPicking() {
        // Null tells the listener that picking ended without an object, before every spy is told
        // to stop.
        currentPickingEndedListener.pickingEnded(null);
        currentPickingEndedListener = null;

        synchronized (pickingLock) {
            for (ISpy spy : inspectRunners) {
                try {
                    spy.pickStop();
                } catch (IOException e) {
                    Logging.logException(e);
                }
            }
        }
    }

    public void picked(ISpy pickedSpy, SpyObject pickedObject) {
        currentPickingEndedListener.pickingEnded(pickedObject);
        currentPickingEndedListener = null;

        synchronized (pickingLock) {
            // Only the spies other than the one that reported the pick are stopped.
            for (ISpy spy : inspectRunners) {
                try {
                    // Stop picking in all other spies
                    if (spy != pickedSpy)
                        spy.pickStop();
                } catch (IOException e) {
                    Logging.logException(e);
                }
            }
        }
    }

    /**
     * Only sends the request; the file is handled in retrieveTableReceived.
     */
    public void retrieveTable(SpyObject obj) throws IOException {
        String tmpFile = File.createTempFile("squish-table", "dat").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        obj.getSpy().retrieveTable(obj.getIdentifyingName(), tmpFile);
    }

    public void retrieveTableReceived(String objectName, final String fileName, final ISpy context) {
        // On a new thread because the symbolic-name lookup blocks; an object the model does not
        // know gets a placeholder SpyObject so the lookup has something to work on.
        new Thread(new Runnable() {
            public void run() {
                try {
                    SpyObject relatedObject = getObjectForName(objectName, context);
                    if (relatedObject == null) {
                        relatedObject = new SpyObject(context, objectName, "", "", false);
                        addObject(relatedObject);
                    }

                    String symbolicName = SpyData.this.spyNameToSymbolicName(relatedObject);
                    vpCreation.addTable(symbolicName, fileName);
                    new File(fileName).delete();
                } catch (IOException e) {
                    Logging.logException(e);
                }
            }
        }).start();
    }

    public void retrieveParent(SpyObject obj) throws IOException {
        obj.getSpy().parent(obj.getIdentifyingName());
    }

    /**
     * The parent joins the spy's map; a known child gets the parent's name and becomes the
     * parent's only child. Listeners see the parent as a new root, then its children.
     */
    public void parentReceived(String baseObjectName, SpyObject parentObject, ISpy context) {
        if (parentObject == null)
            return;

        Map<String, SpyObject> current = objects.get(context);

        List<SpyObject> newChildren = new ArrayList<SpyObject>();
        if (current.containsKey(baseObjectName)) {
            SpyObject childObject = current.get(baseObjectName);
            childObject.setParent(parentObject.getName());
            newChildren.add(childObject);
            parentObject.setChildren(newChildren);
        }

        List<SpyObject> newRoot = new ArrayList<SpyObject>();
        newRoot.add(parentObject);
        current.put(parentObject.getIdentifyingName(), parentObject);

        for (ISpyDataEventListener l : modelListeners.getItems())
            try {
                l.objectsModified("", newRoot, context); //$NON-NLS-1$
                if (!newChildren.isEmpty())
                    l.objectsModified(parentObject.getIdentifyingName(), newChildren, context);
            } catch (Throwable t) {
                Logging.logException(t);
            }
    }

    public void parentFailed(String reason) {
        Logging.log().warning("spy: retrieving parent failed: " + reason); //$NON-NLS-1$
    }

    /**
     * Highlights only in the object's own spy, while the instance version asks every attached spy;
     * the first IOException stops the loop.
     */
    public static void highlightObject(SpyObject obj) throws IOException {
        Collection<ISpy> spys = new ArrayList<ISpy>();
        spys.add(obj.getSpy());
        highlightObject(obj.getIdentifyingName(), spys);
    }

    public void highlightObject(String obj) throws IOException {
        highlightObject(obj, inspectRunners);
    }

    private static void highlightObject(String obj, Collection<ISpy> connections) throws IOException {
        for (ISpy s : connections)
            s.highlightObject(obj);
    }

    public void clearHighlightObject() {
        // Errors are logged per spy, so every spy is still asked to clear.
        for (ISpy spy : inspectRunners) {
            try {
                spy.clearHighlightObject();
            } catch (IOException e) {
                Logging.logException(e);
            }
        }
    }

    public void highlightObjectSucceeded() {
        for (ISpyDataEventListener l : modelListeners.getItems())
            try {
                l.objectHighlighted();
            } catch (Throwable t) {
                Logging.logException(t);
            }
    }

    public void highlightObjectFailed(String errorMsg) {
        for (ISpyDataEventListener l : modelListeners.getItems())
            try {
                l.objectHighlightFailed();
            } catch (Throwable t) {
                Logging.logException(t);
            }
    }
}
