package com.cyvafen.squish.internal.objectmap;

import com.cyvafen.squish.model.objectmap.IObjectMap;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.spy.ObjectMapUtils;

/**
 * Implementation of a property in a internal realName.
 * You can parse a pure string that forms a real name and then you get the list of the properties.
 * 
 * A property is constructed like this:
 * name comparisonType value
 * 
 * comparisonTypes are: parent = equals
 * 						parent ~= regex
 * 						parent ?= wildcard
 * 
 * A real name property with children for example can be formed like:
 * 
 * {className='MyclassName' parent={className = 'QMenu'}}
 */
public class RealNameProperty implements IRealNameProperty {

    private String name = "";

    private String value = "";

    private ComparisonType compType = ComparisonType.Equals;

    /**
     * Returns the name of this property.
     *
     * @return The name of this property.
     */
    @Override
	public String getName() {
        return this.name;
    }

    /**
     * Returns the comparison type of this property.
     *
     * @return The comparison type of this property.
     */
    @Override
	public ComparisonType getComparisonType() {
        return compType;
    }

    /**
     * Returns the value of this property.
     *
     * @return value of this property.
     */
    @Override
	public String getValue() {
        return this.value;
    }

    /**
     * Sets the comparison type of this property to the given comparison type.
     *
     * @param t The new comparison type of this property.
     */
    @Override
	public void setComparisonType(ComparisonType t) {
        // Equality check implies t must not be null; compType could only be null via the
        // three-argument constructor.
        if (!compType.equals(t))
            compType = t;
    }

    /**
     * Sets the name.
     *
     * @param propertyName The new name of the property.
     */
    @Override
	public void setName(String propertyName) {
        if (!this.name.equals(propertyName))
            this.name = propertyName;
    }

    /**
     * Sets the value of this property to the given value.
     *
     * @param value The new value of this property.
     */
    @Override
	public void setValue(String value) {
        if (!this.value.equals(value))
            this.value = value;
    }

    public RealNameProperty() {
    }

    public RealNameProperty(String propName, ComparisonType type, String value) {
        this.name = propName;
        this.compType = type;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IRealNameProperty) {
            IRealNameProperty other = (IRealNameProperty) o;
            return this.getValue().equals(other.getValue())
                    && this.getComparisonType().equals(other.getComparisonType())
                    && this.getName().equals(other.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares the same three fields.
        return this.getName().hashCode() * 7 + getComparisonType().hashCode()
                * 3 + this.getValue().hashCode() * 11;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getName());
        if (this.getComparisonType() == ComparisonType.Equals) {
            sb.append("=");
        } else if (this.getComparisonType() == ComparisonType.RegEx) {
            sb.append("~=");
        } else if (this.getComparisonType() == ComparisonType.Wildcard) {
            sb.append("?=");
        }
        // Values starting with '{' are written unquoted as nested names, so a plain string value
        // beginning with '{' would be re-read as a nested name.
        if (!this.getValue().startsWith("{")) {
            sb.append("'");
            sb.append(escapeValue(this.getValue()));
            sb.append("'");
        } else {
            sb.append(this.getValue());
        }
        return sb.toString();
    }

    /**
     * Returns true if the value is a symbolic name and the object map
     * contains that symbolic name
     */
    @Override
	public boolean referencesSymbolicName(IObjectMap objectMap) {
        return ObjectMapUtils.isSymbolicNameString(getValue())
                && objectMap.containsKey(getValue());

    }

    /**
     * Returns true if the property represents an symbolic name relation.
     */
    @Override
	public boolean isRelativeProperty() {
        for (String refProp : RealName.referencingProperties) {
            if (refProp.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String escapeValue(String val) {
        // Backslashes are escaped before quotes so the quote escapes are not doubled; e.g. a\'b
        // becomes a\\\'b.
        return val.replace("\\", "\\\\").replace("'", "\\'");
    }

	public IRealNameProperty deepCopy() {
        // Strings are immutable, so copying the three fields gives an independent property.
        return new RealNameProperty(this.name, this.compType, this.value);
    }
}
