/*
 * Receives the answers to earlier ISpy requests as callbacks rather than as return values.
 * SpyObject.retrieveAddProperties pairs retrieve with retrieveListReceived and blocks until that
 * callback fires. TestSpyEventAdapter gives empty versions of every method, so a listener need
 * override only the reply it is waiting for.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.internal.runner.Spy;

import java.util.List;
import java.util.Map;

public interface ITestSpyEventListener {

	/**
	 * Object list received
	 *
	 * @param vec objects
	 */
	public void objectListReceived(String parent, List<SpyObject> vec);

	/**
	 * Properties list received
	 *
	 * @param vec properties
	 */
	public void propertiesListReceived(String baseName, String addr,
			List<SpyObjectProperty> vec, ISpy runner);

	public void methodsListReceived(String baseName, List<String> methods, ISpy runner);

	/**
	 * The list may be empty. SpyObject treats an empty list as a finished reply without data and
	 * returns null for it.
	 */
	public void retrieveListReceived(List<Spy.PropertyAttributes> attrs);

	public void objectExistenceReceived(Map<String, Boolean> objectsExist);

	public void pixmapReceived();

	public void grabWindowFailed();

	public void retrieveTableFailed();

	public void convertedNameReceived(String convertedName);

	public void symbolicNameReceived(String symbolicName, String realName);

	public void picked(ISpy spy, SpyObject object);

	public void aboutToGrabWindow();

	public void retrieveTableReceived(String baseObject, String path, ISpy spy);

	/**
	 * One of two replies: a SpyObject on success, or parentFailed with the same objName.
	 */
	public void parentReceived(String objName, SpyObject result, ISpy spy);

	public void parentFailed(String objName);

	public void highlightObjectSucceeded();

	public void highlightObjectFailed(String reason);
}
