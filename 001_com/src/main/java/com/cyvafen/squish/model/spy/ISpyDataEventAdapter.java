/*
 * Gives an empty body for every ISpyDataEventListener method. A subclass then overrides only the
 * events it handles.
 */
package com.cyvafen.squish.model.spy;

import java.util.List;

public class ISpyDataEventAdapter implements ISpyDataEventListener {

	public void clear() {
	}

	public void objectsModified(String parent, List<SpyObject> vec, ISpy runner) {
	}

	public void propertiesModified(SpyObject currentSpy, String objName) {
	}

	public void methodsModified() {
	}

	public void objectCheckedStateModified(SpyObject obj, boolean newState) {
	}

	public void propertySelectedForVP(SpyObjectProperty prop, boolean newState) {
	}

	/**
	 * The highlight bodies are empty too, so any event a subclass does not override is dropped.
	 */
	public void objectHighlighted() {
		
	}

	public void objectHighlightFailed() {
		
	}
}
