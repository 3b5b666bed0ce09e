/*
 * Declares one named property of a real name, holding a string value and a comparison type of
 * Equals, Wildcard or RegEx.
 */
package com.cyvafen.squish.model.objectmap;

public interface IRealNameProperty {
	public static enum ComparisonType {
		Equals,
		Wildcard,
		RegEx
	}
	public String getName();
	public IRealNameProperty.ComparisonType getComparisonType();
	public String getValue();
	public void setComparisonType(ComparisonType type);
	public void setName(String name);
	public void setValue(String value);
	public boolean referencesSymbolicName(IObjectMap map);
	public boolean isRelativeProperty();
}
