/*
 * Declares a mutable map from symbolic name strings to IRealName values. It is iterable over its
 * symbolic names, notifies registered listeners of changes, can rename a symbolic name, can
 * deep-copy itself, and can read and write itself through character streams.
 */
package com.cyvafen.squish.model.objectmap;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Set;

/**
 * Iteration yields keys only; generateXml in ObjectMapTool looks up each entry with get while
 * iterating.
 */
public interface IObjectMap extends Iterable<String> {
	public void changeSymbolicName(String oldName, String newName);
	public void addObjectMapChangeListener(IObjectMapChangeListener listener);
	public void removeObjectMapChangeListener(IObjectMapChangeListener listener);
	public List<String> findNamesReferencingSymbolicName(String partName);
	public Set<String> symbolicNames();
	
	// Map-like methods
	public void clear();

	public boolean containsKey(String key);

	public boolean containsValue(IRealName value);

	public boolean equals(Object o);

	public IRealName get(String key);

	public int hashCode();

	public boolean isEmpty();

	public IRealName put(String key, IRealName value);

	public IRealName remove(String key);

	public int size();
	
	public IObjectMap deepCopy();
	
	public void read(Reader in) throws IOException;
	public void write(Writer out) throws IOException;
}
