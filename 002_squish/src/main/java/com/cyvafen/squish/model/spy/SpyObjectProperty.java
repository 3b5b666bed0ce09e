/*
 * Holds one named property of an application object as a node in a tree; each node keeps its
 * parent, owning object, value and type, and builds a dotted full name from its parents.
 */
package com.cyvafen.squish.model.spy;

import java.util.List;

/**
 * An abstraction for the "properties" of application object (AUT)
 */
public class SpyObjectProperty {

	public String key;
	public boolean hasChildren;
	public SpyObjectProperty parent;
	public List<SpyObjectProperty> subProperties;
	public String value;
	public boolean isChecked;
	public AutObject obj;
	public String type;

	public SpyObjectProperty(AutObject relatedObject, SpyObjectProperty parent,
			String name, String value, String type) {
		this(relatedObject, parent, name, value, false);
		this.type = type;
	}

	public SpyObjectProperty(AutObject relatedObject, SpyObjectProperty parent,
			String name, String value, boolean hasChildren) {
		this.obj = relatedObject;
		this.parent = parent;
		this.key = name;
		this.value = value;
		this.hasChildren = hasChildren;
	}

	/**
	 * Recurses up the parent chain, so key "b" under a root "a" yields "a.b", and a root property
	 * yields its key alone.
	 */
	public String absname() {
		if (parent == null)
			return key;
		else
			return parent.absname() + "." + key;
	}

	@Override
	public String toString() {
		return "SpyObjectProperty:" + key + "(" + absname() + ")";
	}

}
