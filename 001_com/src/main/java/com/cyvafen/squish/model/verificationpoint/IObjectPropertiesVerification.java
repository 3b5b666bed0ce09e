package com.cyvafen.squish.model.verificationpoint;

/**
 * Checks whether a specific GUI item has a specific property with a certain value.
 *
 */
public interface IObjectPropertiesVerification extends IVerification {

	/**
	 * @return the type of the property value
	 */
	String getValueType();

	/**
	 * Name of the checked property on the object returned by getObjectName.
	 */
	String getPropertyName();

	String getType();

	/**
	 * Set expected value for property
	 *
	 * @param value
	 */
	void setExpectedValue(String value);

	/**
	 * The value the property is compared against, as a string; getValueType tells how to interpret
	 * it.
	 */
	String getExpectedValue();

}
