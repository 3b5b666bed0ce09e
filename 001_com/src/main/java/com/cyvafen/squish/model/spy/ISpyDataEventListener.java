/*
 * Callbacks for changes to spy data: object lists, properties, methods, checked state, property
 * selection for VPs and highlight results.
 */
package com.cyvafen.squish.model.spy;

import java.util.List;

public interface ISpyDataEventListener {
	void clear();
	void objectsModified(String parent, List<SpyObject> vec, ISpy runner);
	void propertiesModified(SpyObject currentSpy, String objName);
	void methodsModified();
	void objectCheckedStateModified(SpyObject obj, boolean newState);
	void propertySelectedForVP(SpyObjectProperty prop, boolean newState);
	void objectHighlightFailed();
	void objectHighlighted();
}
