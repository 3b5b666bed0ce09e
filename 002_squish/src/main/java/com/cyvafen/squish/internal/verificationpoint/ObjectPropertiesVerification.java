/*
 * Holds one expected property value check: the object, the property, a value type, a type string,
 * the expected value and whether a mismatch is an expected failure. It is built either from four
 * strings, with the expected value empty and xfail off until set, or from a parser delegate that
 * supplies all six. Equality and hashing cover all six fields, so two checks that differ only in
 * expected value or the xfail flag are distinct.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.internal.verificationpoint.parser.ObjectPropertyVerificationDelegate;
import com.cyvafen.squish.model.verificationpoint.IObjectPropertiesVerification;
import com.cyvafen.squish.model.verificationpoint.IVerification;

import java.util.Objects;

/**
 * Internal verification implementation for Object Properties.
 */
public class ObjectPropertiesVerification implements IVerification, IObjectPropertiesVerification {

	private final String objectName;
	private final String valueType;
	private final String propertyName;
	private final String type;
	/**
	 * Empty rather than null for the four-string constructor; the delegate constructor stores
	 * whatever the delegate returns.
	 */
	private String expectedValue = ""; //$NON-NLS-1$
	private boolean isExpectedFailure = false;
	
	/**
	 * Argument order is object, value type, property, type, which is not the order toString prints
	 * them in.
	 */
	public ObjectPropertiesVerification(String o, String v, String p, String t) {
		this.objectName = o;
		this.valueType = v;
		this.propertyName = p;
		this.type = t;
	}
	
	public ObjectPropertiesVerification(ObjectPropertyVerificationDelegate parsedData) {
		this.objectName = parsedData.getObjectName();
		this.valueType = parsedData.getValueType();
		this.propertyName = parsedData.getPropertyName();
		this.type = parsedData.getType();
		this.expectedValue = parsedData.getExpectedValue();
		this.setExpectedFailure(parsedData.isExpectedFailure());
	}
	
	public String getObjectName() {
		return objectName;
	}
	public String getValueType() {
		return valueType;
	}
	public String getPropertyName() {
		return propertyName;
	}
	public String getType() {
		return type;
	}
	/**
	 * Changes hashCode and equals, so don't call this or setExpectedFailure while the object is a
	 * key in a hashed collection.
	 */
	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}
	public String getExpectedValue() {
		return expectedValue;
	}
	
	public void setExpectedFailure(boolean isExpectedFailure) {
		this.isExpectedFailure = isExpectedFailure;
	}
	public boolean isExpectedFailure() {
		return isExpectedFailure;
	}
	
    @Override
    public String toString() {
        // Example: object a, property b, value type c, type d, expected e with xfail on prints [a,
        // b, c, d, e, xfail].
        return "["+objectName+", "+propertyName+", "+valueType+", "+type+", "+expectedValue+", "+(isExpectedFailure ? "xfail" : "fail")+"]";
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((objectName == null) ? 0 : objectName.hashCode());
        result = prime * result + ((propertyName == null) ? 0 : propertyName.hashCode());
        result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        // A Boolean hashes to 1231 for true and 1237 for false.
        result = prime * result + (new Boolean(isExpectedFailure)).hashCode();
        result = prime * result + ((expectedValue == null) ? 0 : expectedValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
    	// All six fields take part, null or not, as in hashCode.
    	if (this == obj)
    		return true;
    	
    	// Instances of subclasses compare by fields here too; any other type falls through to
    	// identity, which the check above has already ruled out, so the result is false.
    	if (obj instanceof ObjectPropertiesVerification) {
    		final ObjectPropertiesVerification other = (ObjectPropertiesVerification) obj;
    		
    		return Objects.equals(this.expectedValue, other.expectedValue) && this.isExpectedFailure == other.isExpectedFailure && 
    		       Objects.equals(this.valueType, other.valueType) && Objects.equals(this.type, other.type) && 
    		       Objects.equals(this.objectName, other.objectName) && Objects.equals(this.propertyName, other.propertyName);
    	} else {
    		return super.equals(obj);
    	}
    }

}
