/*
 * Empty bodies for every ITestSpyEventListener callback. A listener such as the one in
 * SpyObject.retrieveAddProperties overrides only the one reply it waits for; every other event is
 * ignored.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.internal.runner.Spy;

import java.util.List;
import java.util.Map;

public class TestSpyEventAdapter implements ITestSpyEventListener {
	
	public void methodsListReceived(String baseName,
			List<String> methods, ISpy runner) {
	}

	public void objectExistenceReceived(Map<String, Boolean> exists) {
	}

	public void objectListReceived(String parent, List<SpyObject> vec) {
	}

	public void propertiesListReceived(String baseName, String addr,
			List<SpyObjectProperty> list, ISpy runner) {
	}

	/**
	 * SpyObject overrides this to wake the thread waiting for a retrieve reply.
	 */
	public void retrieveListReceived(List<Spy.PropertyAttributes> attrs) {
	}

	public void pixmapReceived() {
	}

	public void grabWindowFailed() {
	}

	public void retrieveTableFailed() {
	}

	public void convertedNameReceived(String convertedName) {
	}
	
	public void symbolicNameReceived(String symbolicName, String realName) {

	}

	public void picked(ISpy spy, SpyObject object) {
	}

	public void aboutToGrabWindow() {
	}

	public void retrieveTableReceived(String baseObject, String path, ISpy spy) {
	}

	public void parentReceived(String objName, SpyObject result, ISpy spy) {
	}

	/**
	 * The parameter is named reason here, but the interface passes the object name.
	 */
	public void parentFailed(String reason) {
	}

	public void highlightObjectSucceeded() {
	}

	public void highlightObjectFailed(String errMsg) {
	}
}
