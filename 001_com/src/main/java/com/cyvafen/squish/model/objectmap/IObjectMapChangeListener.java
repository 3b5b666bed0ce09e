package com.cyvafen.squish.model.objectmap;

/**
 * Implemented by classes which want to get notified
 * about changes in an ObjectMap
 */
public interface IObjectMapChangeListener {
	/**
	 * Called when a symbolic name changes
	 * @param oldName the old symbolic name
	 * @param newName the new symbolic name
	 */
	public void symbolicNameChanged(String oldName, String newName);

	/**
	 * Called when an new entry is added.
	 * @param symbolicName symbolic name of the added entry
	 * @param realName the real name of the added entry
	 */
	public void entryAdded(String symbolicName, IRealName realName);

	/**
	 * Called when an entry is removed.
	 * @param symbolicName symbolic name of the removed entry
	 * @param realName real name of removed entry
	 */
	public void entryRemoved(String symbolicName, IRealName realName);
	
	/**
	 * Called when an real name changes.
	 * @param symbolicName symbolic name of the changed real name
	 * @param newValue the new real name
	 */
	public void realNameChanged(String symbolicName, IRealName newValue);
}
