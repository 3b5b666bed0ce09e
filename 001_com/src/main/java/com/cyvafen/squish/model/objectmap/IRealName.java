/*
 * Declares a real name that generateXml writes either as one string (getRealName) or, when
 * isMultiProperty is true, as the properties it iterates over.
 */
package com.cyvafen.squish.model.objectmap;

import java.util.List;

public interface IRealName extends Iterable<IRealNameProperty> {
	public boolean isMultiProperty();
	public String getRealName();
	public IRealNameProperty getPropertyByName(String name);
	public void changeSymbolicNameReferences(String oldRef, String newRef);
	public List<IRealNameProperty> getSymbolicNameReferencingProperties();
	public void removeProperty(IRealNameProperty prop);
	public void addProperty(IRealNameProperty prop);
	public int getNumProperties();
	public IRealName deepCopy();
}
