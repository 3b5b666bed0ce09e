/*
 * Static factory that returns the internal ObjectMap, RealName and RealNameProperty classes as
 * their public interfaces. createRealNameFromString tries the multi-property parser first and
 * falls back to a plain single-string real name.
 */
package com.cyvafen.squish.model.objectmap;

import com.cyvafen.squish.internal.objectmap.ObjectMap;
import com.cyvafen.squish.internal.objectmap.RealName;
import com.cyvafen.squish.internal.objectmap.RealNameProperty;

import java.util.LinkedList;
import java.util.List;

public class ObjectMapFactory {
	public static IObjectMap createMap() {
		return new ObjectMap();
	}
	
	public static IRealName createRealName(List<IRealNameProperty> props) {
		return new RealName(props);
	}
	
	public static IRealName createRealName() {
		// Passes a new empty LinkedList as the property list.
		return createRealName(new LinkedList<IRealNameProperty>());
	}
	
	public static IRealName createRealName(String realNameString) {
		return new RealName(realNameString);
	}
	
	public static IRealNameProperty createRealNameProperty() {
		return new RealNameProperty();
	}
	
	public static IRealNameProperty createRealNameProperty(String name, IRealNameProperty.ComparisonType comparisiontype, String value) {
		return new RealNameProperty(name, comparisiontype, value);
	}

	public static IRealName createRealNameFromMultiPropertyString(String multiPropertyName) throws RealNameParsingException {
		return RealName.parseMultiPropertyName(multiPropertyName);
	}

	public static IRealName createRealNameFromString(String realNameString) {
		IRealName rn;
		try {
			// A RealNameParsingException is caught here, so the input becomes a single-string real
			// name instead and this method never throws that checked exception.
			rn = RealName.parseMultiPropertyName(realNameString);
		} catch (RealNameParsingException e) {
			rn = ObjectMapFactory.createRealName(realNameString);
		} 
		return rn;
	}
}
