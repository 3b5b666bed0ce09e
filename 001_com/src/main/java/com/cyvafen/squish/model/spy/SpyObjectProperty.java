package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.internal.runner.Spy;

import java.util.List;

/**
 * A plain holder of one property of a spy object.
 */
public class SpyObjectProperty {

	public boolean hasChildren;

	/**
	 * Key, for example colorFlags
	 */
	public String key;

	public String value;

	/**
	 * Parent, for example colorFlags would have the parent 'foregroundColor'.
	 * Used to support nested property structures
	 */
	public String parent;

	/**
	 * Internal id used inside the spy
	 */
	public String obj;

	public String type;

	public boolean isChecked;

	public List<SpyObjectProperty> subProperties;

	/**
	 * Example: parent "foregroundColor" and key "colorFlags" give "foregroundColor.colorFlags".
	 */
	public String absname() {
		if ((parent != null) && !parent.equals(""))
			return parent + "." + key;
		return key;
	}

	/**
	 * Returns the top level name. Example: parent "a.b" gives "a". A parent with no dot is
	 * returned whole. With no parent the key is returned.
	 */
	public String tlname() {
		if ((parent != null) && !parent.equals("")) {
			int firstDot = parent.indexOf('.');
			// A dot at index 0 is not treated as a separator.
			if (firstDot > 0)
				return parent.substring(0, firstDot);
			return parent;
		}
		return key;
	}

	public void apply(Spy.PropertyAttributes attrs) {
		type = attrs.type;
		value = attrs.value;
	}

	@Override
	public String toString() {
		return "SpyObjectProperty:" + key + "(" + absname() + ")";
	}

	/**
	 * Returns a SpyObjectProperty for attrs
	 *
	 * @param attrs
	 *            The PropertyAttributes object used for constructing the sop
	 * @param parentProperty
	 *            The SpyObjectProperty of the attrs parent, provides the
	 *            SpyObject
	 * @return The constructed SpyObjectProperty
	 */
	public static SpyObjectProperty fromPropertyAttributes(Spy.PropertyAttributes attrs, SpyObjectProperty parentProperty) {
		SpyObjectProperty sop = new SpyObjectProperty();

		// Use the parent properties Spy object name for the newly created spy
		sop.obj = parentProperty.obj;
		sop.hasChildren = false;
		sop.key = attrs.name;
		sop.parent = attrs.parent;
		sop.apply(attrs);

		return sop;
	}

}
