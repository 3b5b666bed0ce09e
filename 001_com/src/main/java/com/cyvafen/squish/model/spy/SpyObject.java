/*
 * Client-side model of one object seen through a spy connection, caching its children, properties
 * and methods. Children load lazily: the first getChildrenAsArray call sends a listObjects request
 * and returns an empty array. Later calls return whatever setChildren stored.
 * retrieveAddProperties turns the spy's asynchronous retrieve reply into a blocking call.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.runner.Spy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SpyObject {

	public SpyObject(ISpy spy, String name, String type, String parent, boolean isHighlightable) {
		this(spy, name, type, parent, null, isHighlightable);
	}

	/**
	 * The identifying name is fixed here and is not changed by later setParent or setRealName
	 * calls. It is the real name if one is given. Otherwise parent "win" and name "btn" give
	 * "win.btn", and without a parent it is the bare name.
	 */
	public SpyObject(ISpy spy, String name, String type, String parent, String realName,
			boolean isHighlightable) {
		inspectRunner = spy;
		this.name = name;
		this.type = type;
		this.parent = parent;
		this.realName = realName;
		this.highlightable = isHighlightable;
		if (realName != null)
			this.identifyingName = realName;
		else if (hasParent())
			this.identifyingName = parent + "." + name;
		else
			this.identifyingName = name;
	}

	public ISpy getSpy() {
		return inspectRunner;
	}

	public String getName() {
		// Falls back to the real name when no short name was given.
		if (name != null)
			return name;
		return realName;
	}

	public String getType() {
		return type;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getParent() {
		return parent;
	}

	public boolean hasParent() {
		// Only the empty string counts as no parent; a null parent counts as having one.
		return !"".equals(parent);
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdentifyingName() {
		return identifyingName;
	}

	public void setChildren(Collection<SpyObject> vec) {
		children.clear();
		children.addAll(vec);
	}

	public boolean hasChildren() {
		// Children not fetched yet are assumed to exist
		if (!childrenFetched)
			return true;
		return children.size() > 0;
	}

	public void clearChildren() {
		children.clear();
	}

	/**
	 * If listObjects throws, childrenFetched stays false and the next call sends the request
	 * again.
	 */
	public SpyObject[] getChildrenAsArray() throws IOException {
		if (childrenFetched)
			return children.toArray(new SpyObject[0]);
		inspectRunner.listObjects(getIdentifyingName());
		childrenFetched = true;
		return EMPTY_ARRAY;
	}

	public void addProperty(SpyObjectProperty prop) {
		// Keyed by absname, so a property with the same dotted path replaces the earlier one. The
		// TreeMap returns properties sorted by that path.
		properties.put(prop.absname(), prop);
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public SpyObjectProperty getProperty(String parent) {
		return properties.get(parent);
	}

	public Iterable<SpyObjectProperty> getProperties() {
		return properties.values();
	}

	public void clearProperties() {
		properties.clear();
	}

	public List<Spy.PropertyAttributes> retrieveAddProperties(String name) throws IOException {
		List<String> props = new ArrayList<String>();
		props.add(name);

		SpyData.WaitObject<List<Spy.PropertyAttributes>> lock = new SpyData.WaitObject<List<Spy.PropertyAttributes>>();

		// The reply sets condMet inside the lock before notifyAll. A reply that arrives before the
		// wait starts is therefore still seen by the check below. An empty list ends the wait but
		// leaves obj null.
		ITestSpyEventListener l = new TestSpyEventAdapter() {
			@Override
			public void retrieveListReceived(List<Spy.PropertyAttributes> attrs) {
				synchronized (lock) {
					lock.condMet = true;
					if (attrs.size() > 0) {
						lock.obj = attrs;
					}
					lock.notifyAll();
				}
			}
		};

		// Registered before the request is sent, so an early reply is not missed.
		inspectRunner.addEventListener(l);

		inspectRunner.retrieve(getIdentifyingName(), props);

		try {
			synchronized (lock) {
				if (!lock.condMet) {
					// Waits at most 60000 ms, only once. On timeout or interrupt condMet stays
					// false, and the IOException below is thrown.
					lock.wait(60000L);
				}
			}
		} catch (InterruptedException e) {
			Logging.logException(e);
		} finally {
			inspectRunner.removeEventListener(l);
		}

		if (!lock.condMet) {
			throw new IOException("Did not receive response for last retrieve call.");
		}

		return lock.obj;
	}

	public void addMethod(String method) {
		methods.add(method);
	}

	public void clearMethods() {
		methods.clear();
	}

	public String[] getMethodsArray() {
		return methods.toArray(new String[0]);
	}

	public boolean isHighlightable() {
		return highlightable;
	}

	@Override
	public String toString() {
		return "SpyObject:" + name + "(" + getIdentifyingName() + ")";
	}

	private final ISpy inspectRunner;

	private final String name;

	private final String type;

	private String parent;

	private String realName;

	private final boolean highlightable;

	private final String identifyingName;

	private boolean childrenFetched = false;

	private Collection<SpyObject> children = new LinkedList<SpyObject>();

	private Map<String, SpyObjectProperty> properties = new TreeMap<String, SpyObjectProperty>();

	private Collection<String> methods = new LinkedList<String>();

	private final SpyObject[] EMPTY_ARRAY = new SpyObject[0];

}
