/*
 * Spy-object operations that return results directly, such as symbolic or converted name strings.
 * It also reports which objects and which properties of an object are checked.
 */
package com.cyvafen.squish.model.spy;

import java.io.IOException;
import java.util.Collection;

public interface ISpyData {
	String spyNameToSymbolicName(SpyObject current) throws IOException;
	void grabScreenshot(SpyObject current) throws IOException;
	void retrieveTable(SpyObject current) throws IOException;
	String convertName(SpyObject current, int nameStyle) throws IOException;
	Collection<SpyObject> getCheckedObjects();
	Collection<SpyObjectProperty> getCheckedProperties(SpyObject obj);
	void cleanChecked();
}
