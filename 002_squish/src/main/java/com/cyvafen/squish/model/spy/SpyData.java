/*
 * Keeps a per-runner catalogue of application objects reported by inspect runners, tracks which
 * objects and properties the user has checked for a verification point, and passes those choices
 * to a verification point creation model. Most runner requests are asynchronous: a method
 * registers a one-shot TestSpyEventAdapter on the object's runner, sends the command, and the
 * adapter removes itself when the matching reply arrives, often handing the result to a new
 * thread. convertName and checkObjectExistence instead block the caller until replies arrive or
 * COMMUNICATION_TIMEOUT elapses. State changes reach ISpyDataEventListener instances through
 * modelListeners, and each listener call is wrapped so a throwing listener is logged without
 * stopping the others. objectChecked and propertyChecked do nothing until registerVPModel has set
 * the models.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.runner.InspectRunner;
import com.cyvafen.squish.internal.verificationpoint.VerificationPointCreationModel;
import com.cyvafen.squish.model.spy.ObjectMapUtils.WaitObject;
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
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each runner passed to addAut gets this instance as an event listener, so the overridden
 * objectListReceived receives every runner's top-level object list.
 */
public class SpyData extends TestSpyEventAdapter implements ISpyData {

    /**
     * Runners added by addAut and removed when their spyQuitted fires; getRootObjects and the
     * all-AUT operations iterate over this list.
     */
    private final List<IInspectRunner> inspectRunners = new LinkedList<IInspectRunner>();
    /**
     * Objects with at least one checked property; an object is added on its first checked property
     * and removed when its last one is unchecked, so each object appears at most once.
     */
    private final List<AutObject> checkedObjects = new ArrayList<AutObject>();
    /**
     * Identifying object name mapped to the absolute names of its checked properties; List.remove
     * drops only the first matching entry, so a property checked twice needs two unchecks.
     */
    private final Map<String,List<String>> checkedProperties = new HashMap<String,List<String>>();
    /**
     * Converted name mapped to identifying name, filled by spyNameToSymbolicName, so
     * removedVerification can turn the name in a verification back into a catalogue name.
     */
    private final Map<String,String> spyNames = new HashMap<String,String>();
    /**
     * Per runner, (identifying name, object) pairs for the top-level objects and fetched parents
     * it reported; children are not stored here but reached through each object's children.
     */
    private final Map<IInspectRunner,List<Pair<String,AutObject>>> objects = new HashMap<IInspectRunner,List<Pair<String,AutObject>>>();
    /**
     * Set only once both properties and methods of a selected object have arrived, and reset to
     * null when inspecting stops.
     */
    private AutObject activeObject;
    /** a reference to the VP creation model that manages the current VP state */
    private VerificationPointCreationModel vpCreation;
    /**
     * Null until registerVPModel runs, which is what makes objectChecked and propertyChecked
     * no-ops before then.
     */
    private IVerificationPointModel vpModel;
    private final EventDispatcher<ISpyDataEventListener> modelListeners = new EventDispatcher<ISpyDataEventListener>();

    /**
     * Subscribes to the runner manager so that stopping inspection wipes the catalogue and active
     * object, and every inspect runner process that starts is registered through addAut.
     */
    public SpyData(IRunnerManager runnerMgr) {
        runnerMgr.addRunnerEventListener(new IRunnerManagerAdapter() {
            public void inspectingStarted(IInspectRunner spy, boolean recorderIsPaused) {
            }
            // Only the catalogue and active object are reset; inspectRunners and the checked
            // collections are left as they are, since runners leave through their own spyQuitted
            // callback.
            private void clear() {
                objects.clear();
                activeObject = null;
                // Each listener is called inside its own try so one throwing listener is logged
                // and the rest still get clear.
                for (ISpyDataEventListener l : modelListeners)
                    try {
                        l.clear();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
            }
            public void inspectingStopped(IInspectRunner spy) {
                clear();
            }
            public void vpCreationStarted(boolean recorderIsPaused) {
            }
            public void vpCreationEnded() {
            }
        });

        // Without this process listener no runner would reach addAut, and SpyData would never see
        // object lists.
        runnerMgr.addInspectRunnerProcessListener(new IRunnerProcessListener<IInspectRunner>() {
            public void started(IInspectRunner runner) {
                addAut(runner);
            }
            public void ended(IInspectRunner runner) {
            }
        });
    }

    /**
     * Appends without checking for an existing entry with the same name; lookups return the first
     * match found, so a duplicate is shadowed rather than replaced.
     */
    private void addObject(AutObject o) {
        if (!objects.containsKey(o.getSpy()))
            objects.put(o.getSpy(), new ArrayList<Pair<String,AutObject>>());
        objects.get(o.getSpy()).add(new Pair<String,AutObject>(o.getIdentifyingName(), o));
    }

    /**
     * Callback for highlight requests: each runner reply produces one call, either success or
     * failure with the runner's message.
     */
    public static interface HighlightObjectResultListener {
        void objectHighlighted();
        void objectHighlightFailed(String errorMsg);
    }

    /**
     * Returns as soon as the request is sent; the screenshot reaches vpCreation later, when the
     * runner reports the pixmap, and nothing is reported to the caller on failure.
     */
    public void grabScreenshot(final AutObject obj) throws IOException {
        // The temp file is created up front so its path can go to the runner and also be captured
        // by the reply listener.
        final String pixmapTmpScreenshotFilename = File.createTempFile("squish-screenshot", ".xpm").getAbsolutePath();

        TestSpyEventAdapter grabScreenshotResultListener = new TestSpyEventAdapter () {
            // A failed grab only unregisters the listener; no error is passed on.
            public void grabWindowFailed(String objectName, String errorMsg2, IInspectRunner context) {
                context.removeEventListener(this);
            }
            
            // pixmapReceived carries no object name, so any pixmap reply on this runner while the
            // listener is registered is taken as this object's screenshot.
            public void pixmapReceived() {
                obj.getSpy().removeEventListener(this);
                // add the screenshot on a separate thread
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            vpCreation.addScreenshot(obj, pixmapTmpScreenshotFilename, "XPM");
                            // The temp file is deleted only after addScreenshot returns normally;
                            // on IOException it is left on disk and the exception is logged.
                            new File(pixmapTmpScreenshotFilename).delete();
                        } catch (IOException e) {
                            Logging.logException(e);
                        }
                    }
                }).start();
            }
        };
        // The listener is registered before grabWindow so a fast reply cannot arrive unseen.
        obj.getSpy().addEventListener(grabScreenshotResultListener);

        obj.getSpy().grabWindow(obj.getIdentifyingName(), pixmapTmpScreenshotFilename);
    }

    /**
     * A cached real name is returned at once; otherwise this blocks for one round trip to the
     * runner. Example: on a reply within the timeout the result is stored with setRealName, so
     * later calls for the same object never contact the runner; without a reply an IOException is
     * thrown and the real name stays null.
     */
    public String convertName(final AutObject obj, int namingScheme) throws IOException {
        if (obj.getRealName() != null)
            return obj.getRealName();
        // Shared between the event thread that delivers the reply and the caller waiting here;
        // condMet tells a real reply apart from a timed-out wait.
        final WaitObject<String> lock = new WaitObject<String>();
        // The reply is not matched to an object name, so any converted name delivered on this
        // runner while registered fills the lock.
        ITestSpyEventListener l = new TestSpyEventAdapter() {
            public void convertedNameReceived(String convertedName) {
                synchronized (lock) {
                    lock.condMet = true;
                    lock.obj = convertedName;
                    lock.notifyAll();
                }
            }
        };
        obj.getSpy().addEventListener(l);
        try {
            obj.getSpy().convertName(obj.getIdentifyingName(), namingScheme);

            // Testing condMet under the lock before waiting catches a reply that came in right
            // after convertName was sent; otherwise the caller would sleep the whole timeout. It
            // waits once, for at most COMMUNICATION_TIMEOUT milliseconds.
            synchronized (lock) {
                if (!lock.condMet) 
                    lock.wait(COMMUNICATION_TIMEOUT);
            }
        } catch (InterruptedException e) {
            // An interrupt is only logged; the condMet check below then decides whether the call
            // fails.
            Logging.logException(e);
        } finally {
            // The listener is removed on every path, including timeout and interrupt, so stale
            // listeners do not pile up on the runner.
            obj.getSpy().removeEventListener(l);
        }

        // condMet is read after the wait; false here means no reply arrived in time.
        if (!lock.condMet)
            throw new IOException(Messages.getString("SpyData.4")); //$NON-NLS-1$
        obj.setRealName(lock.obj);

        return lock.obj;
    }

    private static boolean hasObjectName(List<Pair<String,AutObject>> list, String name) {
        AutObject object = findObjectForName(list, name);
        return (object != null);
    }
    /**
     * Walks the list in order; for each entry it first compares the stored key and the object's
     * current identifying name, then searches that object's descendants depth-first before moving
     * on. Example: for entries [A, B] where A has a child C named "x" and B is named "x", the
     * result is C, found under A before B is reached.
     */
    private static AutObject findObjectForName(List<Pair<String,AutObject>> list,String name) {
        ListIterator<Pair<String,AutObject>> it = list.listIterator();
        AutObject object = null;
        while (it.hasNext()) {
            Pair<String,AutObject> curentry = it.next();
            if (curentry.first.equals(name) || curentry.second.getIdentifyingName().equals(name)) {
                object = curentry.second;
                break;
            }
            AutObject childObj = findChildWithName(curentry.second, name);
            if (childObj != null) {
                object = childObj;
                break;
            }
        }
        return object;
    }
    /**
     * Pre-order depth-first search comparing identifying names only: each child is tested before
     * its own children; an object with no children yields null.
     */
    private static AutObject findChildWithName(AutObject object, String name) {
        for (AutObject child : object.children) {
            if (child.getIdentifyingName().equals(name))
                return child;
            AutObject obj = findChildWithName(child, name);
            if (obj != null)
                return obj;
        }
        return null;
    }
    /**
     * Searches every runner's list; with the same name under two runners, which one matches first
     * depends on HashMap iteration order, which is not defined.
     */
    public boolean hasObjectName(String name) {
        Iterator<Entry<IInspectRunner,List<Pair<String,AutObject>>>> it = objects.entrySet().iterator();
        while (it.hasNext()) {
            Entry<IInspectRunner,List<Pair<String,AutObject>>> e = it.next(); 
            if (hasObjectName(e.getValue(), name))
                return true;
        }
        return false;
    }
    /**
     * A null runner widens the search to all runners; a runner with no catalogue entry yields
     * false.
     */
    public boolean hasObjectName(String name, IInspectRunner inspectRunner) {
        if (inspectRunner == null)
            return hasObjectName(name);
        if (objects.containsKey(inspectRunner))
            return hasObjectName(objects.get(inspectRunner), name);
        return false;
    }
    /**
     * Checks for presence across all runners, then scans again and returns the first object found
     * in map iteration order; null when the name is unknown.
     */
    public AutObject getObjectForName(String name) {
        if (hasObjectName(name)) {
            Iterator<Entry<IInspectRunner,List<Pair<String,AutObject>>>> it = objects.entrySet().iterator();
            while (it.hasNext()) {
                Entry<IInspectRunner,List<Pair<String,AutObject>>> e = it.next(); 
                AutObject object = findObjectForName(e.getValue(), name);
                if (object != null) {
                    return object;
                }
            }
        } else
            return null;
        return null;
    }
    /**
     * A null runner searches all runners; an unknown runner returns null rather than falling back
     * to the others.
     */
    public AutObject getObjectForName(String name, IInspectRunner inspectRunner) {
        if (inspectRunner == null)
            return getObjectForName(name);
        if (objects.containsKey(inspectRunner))
            return findObjectForName(objects.get(inspectRunner), name);
        return null;
    }

    public void addListener(ISpyDataEventListener l) {
        modelListeners.addListener(l);
    }

    public void removeListener(ISpyDataEventListener l) {
        modelListeners.removeListener(l);
    }

    /**
     * The parameter is cast to the concrete VerificationPointCreationModel, so any other
     * implementation throws ClassCastException. The listener installed here keeps the checked
     * state in step when verifications or objects are removed from the verification point model.
     */
    public void registerVPModel(IVerificationPointCreationModel vpm) {
        this.vpCreation = (VerificationPointCreationModel) vpm;
        this.vpModel = vpm.getModel();
        vpModel.addListener(new ISPListener() {
            public void addedVerification(IVerification v) {
            }
            // objName arrives as a converted name and is handled only if spyNameToSymbolicName
            // recorded it in spyNames; it is mapped back to the identifying name before the
            // catalogue lookup.
            public void removedVerification(String objName, IVerification v, boolean last) {
                try {
                    if (spyNames.containsKey(objName)) {
                        objName = spyNames.get(objName);

                        // A property verification is undone through propertyChecked(false), which
                        // updates checkedProperties, checkedObjects and listeners; a screenshot
                        // verification is not tracked in those collections, so listeners are told
                        // directly that the object is unchecked.
                        AutObject o = getObjectForName(objName);
                        if (o != null) {
                            if (v instanceof IObjectPropertiesVerification) {
                                IObjectPropertiesVerification opv = (IObjectPropertiesVerification) v;
                                if (o.hasProperty(opv.getPropertyName())) {
                                    SpyObjectProperty p = o.getProperty(opv.getPropertyName());
                                    propertyChecked(p, false);
                                }
                            } else if (v instanceof IScreenshotVerification) {
                                for (ISpyDataEventListener l : modelListeners) {
                                    try {
                                        l.objectCheckedStateModified(o, false);
                                    } catch (Throwable t) {
                                        Logging.logException(t);
                                    }
                                }
                            }
                        }
                    }
                } catch (ObjectMapInvalidException e) {
                    Logging.logException(e);
                }
            }
            public void addedObject(AutObject obj) {
            }
            // Listeners hear about removed objects only when the verification point type is SyncP.
            public void removedObject(AutObject obj) {
                if (vpModel.getType() == VPType.SyncP) {
                    for (ISpyDataEventListener l : modelListeners) {
                        try {
                            l.objectCheckedStateModified(obj, false);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new collection each call holding objects without a parent. After retrieveParent,
     * the original object has a parent and drops out while the fetched parent appears instead. An
     * unknown runner gives an empty collection.
     */
    public Collection<?> getRootObjectsForSpy(IInspectRunner spy) {
        Collection<AutObject> rootObjs = new ArrayList<AutObject>();
        if (objects.containsKey(spy)) {
            for (Pair<String,AutObject> o : objects.get(spy)) {
                if (!o.second.hasParent())
                    rootObjs.add(o.second);
            }
        }
        return rootObjs;
    }

    /**
     * The element type depends on the runner count: none gives an empty list, exactly one gives
     * that runner's root AutObjects, two or more give the runners themselves as top-level nodes.
     * Callers must therefore handle both AutObject and IInspectRunner elements, hence the wildcard
     * return type.
     */
    public Collection<?> getRootObjects() {
        if (inspectRunners.size() == 0)
            return new ArrayList<IInspectRunner>();
        else if (inspectRunners.size() == 1)
            return getRootObjectsForSpy(inspectRunners.iterator().next());
        Collection<IInspectRunner> rootObjs = new ArrayList<IInspectRunner>();
        for (IInspectRunner spy : inspectRunners)
            rootObjs.add(spy);
        return rootObjs;
    }

    /**
     * An empty string, not null, stands for "no active object".
     */
    public String getActiveObjectName() {
        if (activeObject == null)
            return ""; //$NON-NLS-1$
        return this.activeObject.getName();
    }

    public AutObject getActiveObject() {
        return this.activeObject;
    }

    /**
     * Requests the object's properties and methods and makes it active only after both replies
     * have arrived, in either order. Methods may come as plain names or as MethodInfo entries;
     * either form counts. Replies for another runner or object name are ignored and the listener
     * stays registered until both parts are in.
     */
    public void objectSelected(final AutObject obj) throws IOException {
        final String objName = obj.getIdentifyingName();

        ITestSpyEventListener activeObjectCanBeChangedListener = new TestSpyEventAdapter() {
            // Per-request progress flags; they live in this anonymous listener, so each selection
            // starts with both false.
            boolean hasMethods, hasProperties;

            @Override
            public void methodsListReceived(String objectName, List<String> methods, IInspectRunner context) {
                if (!context.equals(obj.getSpy()))
                    return;
                if (!objectName.equals(objName)) {
                    return;
                }
                final AutObject relatedObject = obj;
                // Methods are cleared before refilling so selecting the same object again does not
                // duplicate them.
                relatedObject.clearMethods();
                for (String method : methods) {
                    relatedObject.addMethod(method);
                }
                hasMethods = true;
                if (hasMethods && hasProperties) {
                    context.removeEventListener(this);
                    changeActiveObject(obj);
                }
            }

            @Override
            public void methodInfoListReceived(String objectName, List<IInspectRunner.MethodInfo> methods, IInspectRunner context) {
                if (!context.equals(obj.getSpy()))
                    return;
                if (!objectName.equals(objName)) {
                    return;
                }
                final AutObject relatedObject = obj;
                relatedObject.clearMethods();
                for (IInspectRunner.MethodInfo method : methods) {
                    relatedObject.addMethod(method);
                }
                hasMethods = true;
                if (hasMethods && hasProperties) {
                    context.removeEventListener(this);
                    changeActiveObject(obj);
                }
            }

            @Override
            public void propertiesListReceived(String objectName, String parent, List<InspectRunner.PropertyData> properties, IInspectRunner context) {
                if (!context.equals(obj.getSpy()))
                    return;
                if (!objectName.equals(objName)) {
                    return;
                }
                // Only the top-level property list, marked by an empty parent, completes the
                // selection; replies for nested property children are ignored here.
                if (!parent.equals("")) { //$NON-NLS-1$
                    return;
                }
                final AutObject relatedObject = obj;
                convertAndRegisterProperties(relatedObject, properties);
                hasProperties = true;
                if (hasMethods && hasProperties) {
                    context.removeEventListener(this);
                    changeActiveObject(obj);
                }
            }
        };
        obj.getSpy().addEventListener(activeObjectCanBeChangedListener);
        obj.getSpy().listProps(objName);
        obj.getSpy().listMethods(objName);
    }

    /**
     * Each PropertyData becomes a top-level SpyObjectProperty (null parent) attached to the
     * object, keeping its name, value and child flag.
     */
    private static void convertAndRegisterProperties(AutObject relatedObject, List<InspectRunner.PropertyData> newPropertyData) {
        for (InspectRunner.PropertyData propertyData : newPropertyData) {
            SpyObjectProperty property = new SpyObjectProperty(relatedObject, null,
                    propertyData.name, propertyData.value, propertyData.hasChildren);
            relatedObject.addProperty(property);
        }
    }

    private void changeActiveObject(AutObject obj) {
        activeObject = obj;
        notifyActiveObjectChanged(this.modelListeners, activeObject);
    }

    private static void notifyActiveObjectChanged(EventDispatcher<ISpyDataEventListener> modelListeners, AutObject activeObject) {
        for (ISpyDataEventListener l : modelListeners)
            try {
                l.activeObjectChanged(activeObject);
            } catch (Throwable t) {
                Logging.logException(t);
            }
    };

    /**
     * Checking while the type is still Undefined fixes it to ScreenshotVP, unless the model
     * already holds verifications, in which case the call returns without adding anything.
     * Unchecking, or checking under any defined type, goes straight to addObjectVerification with
     * the given state.
     */
    public void objectChecked(final AutObject obj, final boolean state) throws IOException {
        if (vpModel == null)
            return;
        if (state && vpModel.getType() == VPType.Undefined) {
            if (vpModel.hasVerifications())
                return;
            vpModel.setType(VPType.ScreenshotVP);
        }
        vpCreation.addObjectVerification(obj, state);
    }

    /**
     * Example: checking "text" and then "enabled" on object "btn" adds btn to checkedObjects and
     * notifies objectCheckedStateModified(btn, true) only on the first call. Unchecking "text"
     * leaves ["enabled"]; unchecking "enabled" empties the list, removes btn and notifies false.
     * An IOException from vpCreation or from name conversion is rethrown as
     * ObjectMapInvalidException.
     */
    public void propertyChecked(SpyObjectProperty prop, boolean isChecked) throws ObjectMapInvalidException {
        try {
            if (vpModel == null)
                return;

            // The type becomes ObjectPropertiesVP only when still Undefined and empty; unlike
            // objectChecked, the property is still added when the type stays Undefined because
            // verifications exist.
            if (isChecked && vpModel.getType() == VPType.Undefined && !vpModel.hasVerifications()) {
                vpModel.setType(VPType.ObjectPropertiesVP);
            }

            AutObject so = prop.obj;
            String oname = so.getIdentifyingName();
            // The absolute name keeps nested properties with the same leaf name apart in
            // checkedProperties.
            String pname = prop.absname();
            if (isChecked) {
                if (!checkedProperties.containsKey(oname))
                    checkedProperties.put(oname, new ArrayList<String>());
                checkedProperties.get(oname).add(prop.absname());
                if (!checkedObjects.contains(so)) {
                    checkedObjects.add(so);
                    for (ISpyDataEventListener l : modelListeners.getItems())
                        try {
                            l.objectCheckedStateModified(so, isChecked);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
                }
                vpCreation.addPropertyVerification(so, prop, isChecked);
            } else {
                // Unchecking a property of an object with no checked entries does nothing: no
                // listener call and no removal from vpCreation.
                List<String> chProps = checkedProperties.get(oname);
                if (chProps != null) {
                    chProps.remove(pname);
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
                    // propertySelectedForVP(false) is sent on every uncheck of a known object,
                    // whether or not its list became empty.
                    for (ISpyDataEventListener l : modelListeners)
                        try {
                            l.propertySelectedForVP(prop, false);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
                    // May block in convertName, and records the converted name in spyNames, which
                    // removedVerification later relies on.
                    String symbolicName = spyNameToSymbolicName(so);
                    vpCreation.removePropertyVerification(so, prop, symbolicName);
                }
            }
        } catch (IOException e) {
            throw new ObjectMapInvalidException(e);
        }
    }

    /**
     * Returns the live list, so later checks and unchecks show through it.
     */
    public Collection<AutObject> getCheckedObjects() {
        return checkedObjects;
    }
    /**
     * Rebuilt on each call from stored names; names no longer present as properties on the object
     * are skipped, and an object with nothing checked gives an empty list.
     */
    public Collection<SpyObjectProperty> getCheckedProperties(AutObject obj) {
        String objName = obj.getIdentifyingName();
        if (checkedProperties.containsKey(objName)) {
            Collection<SpyObjectProperty> props = new ArrayList<SpyObjectProperty>();
            for (String sp : checkedProperties.get(objName))
                if (obj.hasProperty(sp))
                    props.add(obj.getProperty(sp));
            return props;
        } else
            return new ArrayList<SpyObjectProperty>();
    }
    /**
     * A null runner is ignored. The runner is not checked for duplicates, so adding it twice
     * registers this instance and a quit listener twice.
     */
    public void addAut(final IInspectRunner spy) {
        if (spy == null)
            return;
        inspectRunners.add(spy);
        spy.addEventListener(this);
        spy.addSpyListener(new ITestSpyListener() {
            public void spyReady(IInspectRunner inspectRunner) {
            }
            // On quit the runner is detached, an ongoing pick stops waiting on it, and its
            // catalogue is dropped; checked entries for its objects stay until cleanChecked or an
            // uncheck.
            public void spyQuitted(IInspectRunner inspectRunner) {
                inspectRunner.removeEventListener(SpyData.this);
                
                if (pickingHelper != null) {
                    pickingHelper.spyExited(inspectRunner);
                }
                
                spy.removeSpyListener(this);
                boolean found = inspectRunners.remove(inspectRunner);
                objects.remove(inspectRunner);
                assert found;
            }
        });
    }

    /**
     * Unchecks every recorded property that still exists on a catalogued object, then clears both
     * collections; objects no longer in the catalogue lose their entries only through the final
     * clear, without a propertyChecked call.
     */
    public void cleanChecked() {
        // Both the map and each list are copied because propertyChecked(false) removes from them
        // while this loop runs; iterating the originals would throw
        // ConcurrentModificationException.
        for (Entry<String,List<String>> e : new HashMap<String,List<String>>(checkedProperties).entrySet()) {
            String objname = e.getKey();
            List<String> props = new ArrayList<String>(e.getValue());
            if (hasObjectName(objname)) {
                for (SpyObjectProperty currProp : getObjectForName(objname).getAllProperties()) {
                    for (String propertyToRemove : props) {
                        if (currProp.absname().equals(propertyToRemove)) {
                            try {
                                propertyChecked(currProp, false);
                            } catch (ObjectMapInvalidException e1) {
                                Logging.logException(e1);
                            }
                        }
                    }
                }
            }
        }
        checkedObjects.clear();
        checkedProperties.clear();
    }

    /**
     * Converts the name with the runner's naming scheme (cached on the object after the first
     * success), records converted-to-identifying in spyNames, and asks ObjectMapUtils for the
     * symbolic name; a conversion timeout surfaces as IOException.
     */
    public String spyNameToSymbolicName(AutObject obj) throws IOException {
        String objName = obj.getIdentifyingName();
        String convObjName = convertName(obj, obj.getSpy().getNamingScheme());

        spyNames.put(convObjName, objName);
        return ObjectMapUtils.getSymbolicName(obj.getSpy(), convObjName);
    }

    /**
     * One picking session over several runners: it ends either when one runner reports a picked
     * object, at which point the others get pickStop, or when stop is called. The callback is used
     * once and then nulled, and the asserts guard against ending a session twice.
     */
    static class PickHelper extends TestSpyEventAdapter {

        private PickingEndedListener callback;
        /**
         * Guards the loops over runners in the constructor, stop and picked, which can run on
         * different threads.
         */
        private final Object pickingLock = new Object();
        private final SpyData spyModel;

        private final List<IInspectRunner> runners;

        PickHelper(List<IInspectRunner> runners, PickingEndedListener callback, SpyData spyModel) {
            assert callback != null && runners.size() > 0 && spyModel != null;
            // The runner list is copied, so runners added to SpyData later are not part of this
            // session.
            this.runners = new ArrayList<IInspectRunner>(runners);
            this.callback = callback;
            this.spyModel = spyModel;
            synchronized (pickingLock) {
                for (IInspectRunner spy : runners) {
                    try {
                        spy.addEventListener(this);
                        // An IOException from one runner is logged and the remaining runners are
                        // still put into pick mode.
                        spy.pick();
                    } catch (IOException e) {
                        Logging.logException(e);
                    }
                }
            }
        }

        /**
         * Lets a quitting runner leave the session so stop and picked no longer address it.
         */
        void spyExited(IInspectRunner inspectRunner) {
            runners.remove(inspectRunner);
            inspectRunner.removeEventListener(this);
        }

        /**
         * Reports a null object to the callback, then ends pick mode on every runner.
         * spyModel.pickingHelper is left set here; stopPicking clears it.
         */
        void stop() {
            assert callback != null && spyModel != null;
            callback.pickingEnded(null);
            callback = null;
            synchronized (pickingLock) {
                for (IInspectRunner spy : runners) {
                    try {
                        spy.pickStop();
                        spy.removeEventListener(this);
                    } catch (IOException e) {
                        Logging.logException(e);
                    }
                }
                runners.clear();
            }
        }

        /**
         * The reported real name is resolved only in the picking runner's catalogue; if no entry
         * matches, the callback receives null. Clearing spyModel.pickingHelper at the end lets
         * pick be called again without stopPicking.
         */
        public void picked(IInspectRunner pickedSpy, InspectRunner.ObjectData pickedObjectData) {
            assert callback != null && spyModel != null;
            AutObject pickedObject = spyModel.getObjectForName(pickedObjectData.realName, pickedSpy);

            callback.pickingEnded(pickedObject);
            callback = null;

            synchronized (pickingLock) {
                for (IInspectRunner spy : runners) {
                    try {
                        // The picking runner has already left pick mode by reporting a pick, so
                        // only the other runners are told to stop.
                        if (spy != pickedSpy)
                            spy.pickStop();
                        spy.removeEventListener(this);
                    } catch (IOException e) {
                        Logging.logException(e);
                    }
                }
                runners.clear();
                spyModel.pickingHelper = null;
            }
        }
    };
    /**
     * Non-null while a pick session runs; cleared by stopPicking or by PickHelper.picked.
     */
    private PickHelper pickingHelper = null;

    /**
     * Only one session at a time, and the PickHelper constructor asserts at least one runner; both
     * checks run only with assertions enabled.
     */
    public void pick(PickingEndedListener pel) {
        assert pickingHelper == null;
        pickingHelper = new PickHelper(inspectRunners, pel, this);
    }

    public void stopPicking() {
        assert pickingHelper != null;
        pickingHelper.stop();
        pickingHelper = null;
    }

    /**
     * Replies arrive asynchronously in objectListReceived, which replaces each runner's catalogue;
     * an IOException from one runner is logged and the rest are still asked.
     */
    public void refresh() {
        for (IInspectRunner spy : inspectRunners)
            try {
                spy.listObjects();
            } catch (IOException e) {
                Logging.logException(e);
            }
    }

    protected static final int COMMUNICATION_TIMEOUT = ObjectMapUtils.COMMUNICATION_TIMEOUT;

    /**
     * Asks every runner at once and merges replies with logical OR per name. Example: names [a,
     * b], runner 1 answers {a: true, b: false}, runner 2 answers {a: false, b: true}, result {a:
     * true, b: true}. With no runners the latch starts at zero, so await returns true at once and
     * the map is empty.
     */
    public Map<String, Boolean> checkObjectExistence(
            List<String> names) throws IOException {
        final Map<String,Boolean> objectExistenceObjects = new HashMap<String, Boolean>();
        final List<IInspectRunner> runners = new ArrayList<IInspectRunner>(inspectRunners);
        // One count per runner; each reply counts down once, so the wait ends when every runner
        // has answered.
        final CountDownLatch objectExistenceRunnerCount = new CountDownLatch(runners.size());
        TestSpyEventAdapter objectExistenceResultListener = new TestSpyEventAdapter() {
            public void objectExistenceReceived(Map<String, Boolean> objExObjects) {
                for (Entry<String, Boolean> o : objExObjects.entrySet()) {
                    if (objectExistenceObjects.containsKey(o.getKey())) {
                        boolean oldVal = objectExistenceObjects.get(o.getKey());
                        objectExistenceObjects.put(o.getKey(),
                                new Boolean(o.getValue() || oldVal));
                    } else
                        objectExistenceObjects.put(o.getKey(), o.getValue());
                }
                objectExistenceRunnerCount.countDown();
            }
        };
        for (IInspectRunner spy : runners) {
            spy.addEventListener(objectExistenceResultListener);
            spy.getObjectsExistence(names);
        }

        boolean hasReceivedAllResponses = false;
        try {
            // An interrupt leaves the flag false, so it is reported as a timeout below.
            hasReceivedAllResponses = objectExistenceRunnerCount.await(COMMUNICATION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) { }

        for (IInspectRunner spy : runners)
            spy.removeEventListener(objectExistenceResultListener);
        // The timeout in the message is shown in whole seconds, from integer division of the
        // millisecond value.
        if (!hasReceivedAllResponses)
            throw new IOException(String.format("Communication timeout (%s seconds) reached for object existence check in one of the applications.", COMMUNICATION_TIMEOUT / 1000)); //$NON-NLS-1$
        return objectExistenceObjects;
    }

    /**
     * Only a non-empty top-level list is handled; it replaces the runner's whole catalogue, so
     * parents added by retrieveParent and objects created for Titan data or table replies are
     * discarded too. Listeners then receive the new objects as that runner's roots.
     */
    public void objectListReceived(String parent, List<InspectRunner.ObjectData> newObjectDataList, IInspectRunner context) {
        // An empty reply is ignored, so the previous catalogue is kept rather than wiped.
        if (newObjectDataList.isEmpty())
            return;
        if (!parent.equals("")) //$NON-NLS-1$
            return;
        if (!objects.containsKey(context))
            objects.put(context, new ArrayList<Pair<String,AutObject>>());
        // Clearing matters for an existing runner entry, otherwise a refresh would append
        // duplicates of every object.
        objects.get(context).clear();
        List<AutObject> newObjects = new ArrayList<AutObject>();
        for (InspectRunner.ObjectData objectData : newObjectDataList) {
            AutObject newObject = new AutObject(context, objectData.spyName, objectData.type, null, objectData.realName, objectData.isHighlightable);
            addObject(newObject);
            newObjects.add(newObject);
        }
        for (ISpyDataEventListener l : modelListeners.getItems()) {
            try {
                l.rootObjectsModified(newObjects, context);
            } catch (Throwable t) {
                Logging.logException(t);
            }
        }
    }

    /**
     * Follows the same request-and-reply pattern as retrieveTable, but the file reported by the
     * runner is not deleted after addTitanData.
     */
    public void retrieveTitanData(final AutObject obj) throws IOException {
        String tmpFile = File.createTempFile("squish-titan", "dat").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        final String pixmapTmpScreenshotFilename = tmpFile;

        TestSpyEventAdapter titanDataResultListener = new TestSpyEventAdapter () {
            public void retrieveTitanDataFailed(String errorMsg) {
                obj.getSpy().removeEventListener(this);
            }
            
            @Override
            public void titanDataReceived(String objectName, String fileName, IInspectRunner context) {
                context.removeEventListener(this);
                new Thread(new Runnable() {
                    public void run() {
                        AutObject relatedObject = obj;
                        // The substitute object has an empty type, no real name and is not
                        // highlightable, since the reply carries only a name.
                        if (!relatedObject.getIdentifyingName().equals(objectName)) {
                            // the spy answered for a different object, so register that one
                            relatedObject = new AutObject(context, objectName, "", null, false); //$NON-NLS-1$
                            addObject(relatedObject);
                        }
                        vpCreation.addTitanData(relatedObject, fileName);
                    }
                }).start();
            }
        };
        obj.getSpy().addEventListener(titanDataResultListener);

        obj.getSpy().requestTitanData(obj.getIdentifyingName(), pixmapTmpScreenshotFilename);
    }

    /**
     * Returns once the request is sent; the table reaches vpCreation on a new thread after the
     * runner replies, and a failure only unregisters the listener.
     */
    public void retrieveTable(final AutObject obj) throws IOException {
        String tmpFile = File.createTempFile("squish-table", "dat").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        final String pixmapTmpScreenshotFilename = tmpFile;

        TestSpyEventAdapter tableResultListener = new TestSpyEventAdapter () {
            @Override
            public void retrieveTableReceived(String objectName, String fileName, IInspectRunner context) {
                context.removeEventListener(this);
                new Thread(new Runnable() {
                    public void run() {
                        AutObject relatedObject = obj;
                        if (!relatedObject.getIdentifyingName().equals(objectName)) {
                            // the spy answered for a different object, so register that one
                            relatedObject = new AutObject(context, objectName, "", null, false); //$NON-NLS-1$
                            addObject(relatedObject);
                        }
                        vpCreation.addTable(relatedObject, fileName);
                        // The file named in the reply is deleted after addTable returns, whichever
                        // path the runner actually wrote to.
                        new File(fileName).delete();
                    }
                }).start();

            }
            @Override
            public void retrieveTableFailed(IInspectRunner context, String errorMsg) {
                context.removeEventListener(this);
            }
        };
        obj.getSpy().addEventListener(tableResultListener);

        obj.getSpy().retrieveTable(obj.getIdentifyingName(), pixmapTmpScreenshotFilename);
    }

    /**
     * Exactly one of dumpFailed or dumpSucceeded is called per request; without the DumpObjects
     * capability dumpFailed is called synchronously and the runner is never contacted.
     */
    public void saveObjectDump(final AutObject obj, String filename, String filterMarkup, final ISpyData.ObjectDumpResultListener resultListener) throws IOException {
        assert resultListener != null;
        if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.DumpObjects)) {
            resultListener.dumpFailed("This Squish build does not support this feature."); //$NON-NLS-1$
            return;
        }

        TestSpyEventAdapter dumpObjectListener = new TestSpyEventAdapter() {
            @Override
            public void dumpObjectFailed(String reason) {
                obj.getSpy().removeEventListener(this);
                resultListener.dumpFailed(reason);
            }
            @Override
            public void dumpObjectSucceeded(String fileName) {
                obj.getSpy().removeEventListener(this);
                resultListener.dumpSucceeded(fileName);
            }
        };
        obj.getSpy().addEventListener(dumpObjectListener);

        obj.getSpy().saveObjectDump(obj.getIdentifyingName(), filename, filterMarkup);
    }

    /**
     * On a reply the fetched parent becomes a new catalogue entry and the object's parent, and
     * listeners receive it as a new root; getRootObjectsForSpy then shows the parent in place of
     * the original object.
     */
    public void retrieveParent(final AutObject obj) throws IOException {
        TestSpyEventAdapter retrieveParentResultListener = new TestSpyEventAdapter () {
            public void parentReceived(String baseObjectName, InspectRunner.ObjectData parentData, IInspectRunner context) {
                obj.getSpy().removeEventListener(this);
                // A null parentData means there is no parent, so only the listener is removed.
                if (parentData == null)
                    return;
                assert obj.getIdentifyingName().equals(baseObjectName);
                List<Pair<String,AutObject>> current = objects.get(context);
                AutObject parentObject = new AutObject(context, parentData.spyName, parentData.type, null, parentData.realName, parentData.isHighlightable);
                obj.setParent(parentObject);
                List<AutObject> newRoot = new ArrayList<AutObject>();
                newRoot.add(parentObject);
                current.add(new Pair<String, AutObject>(parentObject.getIdentifyingName(), parentObject));
                for (ISpyDataEventListener l : modelListeners.getItems()) {
                    try {
                        l.rootObjectsModified(newRoot, context);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            }
            public void parentFailed(String reason) {
                 obj.getSpy().removeEventListener(this);       
                 Logging.log().warning("spy: retrieving parent failed: " + reason); //$NON-NLS-1$
            }
        };
        obj.getSpy().addEventListener(retrieveParentResultListener);
        obj.getSpy().parent(obj.getIdentifyingName());
    }

    /**
     * Static because it touches no catalogue state; the callback gets one call when the object's
     * runner replies.
     */
    static public void highlightObject(final AutObject obj, final HighlightObjectResultListener callback) throws IOException {
        assert callback != null;
        assert obj != null;
        
        TestSpyEventAdapter objectHighlightResultListener = new TestSpyEventAdapter() {
            public void highlightObjectSucceeded(IInspectRunner context) {
                assert context == obj.getSpy();
                context.removeEventListener(this);
                callback.objectHighlighted();
            }
            public void highlightObjectFailed(String errorMsg, IInspectRunner context) {
                assert context == obj.getSpy();
                context.removeEventListener(this);
                callback.objectHighlightFailed(errorMsg);
            }
        };

        obj.getSpy().addEventListener(objectHighlightResultListener);
        obj.getSpy().highlightObject(obj.getIdentifyingName());
    }

    /**
     * The same listener goes to every runner, so the callback may fire once per runner, mixing
     * successes and failures; each runner drops the listener on its own reply.
     */
    public void highlightObjectInAllAUTs(final String objName, final HighlightObjectResultListener callback) throws IOException {
        assert callback != null;
        assert inspectRunners.size() > 0;

        TestSpyEventAdapter highlightingResultListener = new TestSpyEventAdapter() {
            public void highlightObjectSucceeded(IInspectRunner context) {
                context.removeEventListener(this);
                callback.objectHighlighted();
            }
            public void highlightObjectFailed(String errorMsg, IInspectRunner context) {
                context.removeEventListener(this);
                callback.objectHighlightFailed(errorMsg);
            }
        };

        // A runner throwing IOException aborts the loop, leaving later runners without the request
        // while earlier ones keep the listener.
        for (IInspectRunner s : inspectRunners) {
            s.addEventListener(highlightingResultListener);
            s.highlightObject(objName);
        }
    }

    /**
     * Clears highlighting only in the object's own runner.
     */
    static public void clearHighlightObject(AutObject obj) {
        clearHighlightObjectInAUTs((Arrays.asList(new IInspectRunner[] { obj.getSpy() })));
    }

    public void clearHighlightObjectInAllAUTs() {
        clearHighlightObjectInAUTs(inspectRunners);
    }

    /**
     * An IOException from one runner is logged and the others are still cleared.
     */
    private static void clearHighlightObjectInAUTs(Collection<IInspectRunner> autConnections) {
        for (IInspectRunner spy : autConnections) {
            try {
                spy.clearHighlightObject();
            } catch (IOException e) {
                Logging.logException(e);
            }
        }
    }

    /**
     * Receives null when picking was stopped or the picked object is not in the catalogue.
     */
    public static interface PickingEndedListener {
        void pickingEnded(AutObject obj);
    }
}
