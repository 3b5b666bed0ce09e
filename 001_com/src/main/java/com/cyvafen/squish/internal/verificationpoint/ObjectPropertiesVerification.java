/*
 * Holds one object-property check: which object and property, the value type, the verification
 * type, the expected value and whether failure is expected. It is built either field by field or
 * from a parsed delegate, and equality and hashing cover all six fields so equal checks can be
 * found in hash-based collections.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.internal.verificationpoint.parser.ObjectPropertyVerificationDelegate;
import com.cyvafen.squish.model.verificationpoint.IObjectPropertiesVerification;
import com.cyvafen.squish.model.verificationpoint.IVerification;

import java.util.Objects;

/**
 * Result of a Verification Point for verifying object properties.
 */
public class ObjectPropertiesVerification implements IVerification, IObjectPropertiesVerification {
	private final String objectName;
	private final String valueType;
	private final String propertyName;
	private final String type;
	/**
	 * Starts empty for the four-argument constructor; the delegate constructor overwrites it with
	 * the parsed value.
	 */
	private String expectedValue = ""; //$NON-NLS-1$
	private boolean isExpectedFailure = false;

	public ObjectPropertiesVerification(final String o, final String v, final String p, final String t) {
		objectName = o;
		valueType = v;
		propertyName = p;
		type = t;
	}

	public ObjectPropertiesVerification(final ObjectPropertyVerificationDelegate parsedData) {
		objectName = parsedData.getObjectName();
		valueType = parsedData.getValueType();
		propertyName = parsedData.getPropertyName();
		type = parsedData.getType();
		expectedValue = parsedData.getExpectedValue();
		setExpectedFailure(parsedData.isExpectedFailure());
	}

	/**
	 * Retrieves the name of the object this verification was created for
	 * @return the name of the object this verification was created for
	 */
	@Override
	public String getObjectName() {
		return objectName;
	}

	/**
	 * Gets the value type of the verified property.
	 * @return the value type
	 */
	@Override
	public String getValueType() {
		return valueType;
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Gets the verification type.
	 * @return the verification type
	 */
	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setExpectedValue(final String expectedValue) {
		this.expectedValue = expectedValue;
	}

	@Override
	public String getExpectedValue() {
		return expectedValue;
	}

	@Override
	public void setExpectedFailure(final boolean isExpectedFailure) {
		this.isExpectedFailure = isExpectedFailure;
	}

	@Override
	public boolean isExpectedFailure() {
		return isExpectedFailure;
	}

	@Override
	public String toString() {
		// Yields for example "[button, text, String, equal, OK, xfail]", the last item being
		// "fail" when no failure is expected.
		return "[" + objectName + ", " + propertyName + ", " + valueType + ", " + type + ", " + expectedValue + ", "
				+ ((isExpectedFailure) ? "xfail" : "fail") + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields add 0, so a check with null strings still hashes; the setters change fields
		// used here, so changing an object already stored in a hash-based collection alters its
		// hash.
		result = prime * result + ((objectName == null) ? 0 : objectName.hashCode());
		result = prime * result + ((propertyName == null) ? 0 : propertyName.hashCode());
		result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		// Boolean.hashCode gives 1231 for true and 1237 for false.
		result = prime * result + new Boolean(isExpectedFailure).hashCode();
		result = prime * result + ((expectedValue == null) ? 0 : expectedValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof ObjectPropertiesVerification) {
			final ObjectPropertiesVerification other = (ObjectPropertiesVerification) obj;
			// Compares the same six fields hashCode uses, with Objects.equals tolerating nulls,
			// which keeps equal objects at equal hashes.
			return Objects.equals(expectedValue, other.expectedValue)
					&& isExpectedFailure == other.isExpectedFailure
					&& Objects.equals(valueType, other.valueType)
					&& Objects.equals(type, other.type)
					&& Objects.equals(objectName, other.objectName)
					&& Objects.equals(propertyName, other.propertyName);
		}

		// Other types reach Object.equals, which compares identity and so yields false here, since
		// the identity case returned earlier.
		return super.equals(obj);
	}
}
