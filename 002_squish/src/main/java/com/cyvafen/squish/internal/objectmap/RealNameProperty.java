/*
 * Holds one property of a multi-property real name: a name, a comparison type and a string value,
 * defaulting to empty strings and Equals. toString renders the name, the operator (=, ~= or ?=)
 * and the value in the form RealName's parser reads back. equals accepts any IRealNameProperty
 * with the same three fields.
 */
package com.cyvafen.squish.internal.objectmap;

import com.cyvafen.squish.model.objectmap.IObjectMap;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.spy.ObjectMapUtils;

public class RealNameProperty implements com.cyvafen.squish.model.objectmap.IRealNameProperty {

  private String name = "";
  private String value = "";
  private ComparisonType compType = ComparisonType.Equals;

  public RealNameProperty() {
  }

  public RealNameProperty(String propName, ComparisonType type, String value) {
    this.name = propName;
    this.compType = type;
    this.value = value;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public ComparisonType getComparisonType() {
    return compType;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public void setComparisonType(ComparisonType t) {
    if (!compType.equals(t)) {
      compType = t;
    }
  }

  @Override
  public void setName(String propertyName) {
    if (!name.equals(propertyName)) {
      name = propertyName;
    }
  }

  @Override
  public void setValue(String value) {
    if (!this.value.equals(value)) {
      this.value = value;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof IRealNameProperty) {
      IRealNameProperty other = (IRealNameProperty) o;
      return this.getValue().equals(other.getValue()) &&
              this.getComparisonType().equals(other.getComparisonType()) &&
              this.getName().equals(other.getName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Built from the same three fields that equals compares, so equal properties hash alike.
    return getName().hashCode() * 7
            + getComparisonType().hashCode() * 3
            + getValue().hashCode() * 11;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getName());
    if (getComparisonType() == ComparisonType.Equals) {
      sb.append("=");
    } else if (getComparisonType() == ComparisonType.RegEx) {
      sb.append("~=");
    } else if (getComparisonType() == ComparisonType.Wildcard) {
      sb.append("?=");
    }
    // The value is written bare only when it starts with '{' and the name is a referencing
    // property, i.e. a nested name such as window={type='Dialog'}; otherwise it is quoted, so
    // text='{x' stays a string.
    if (!getValue().startsWith("{") || !RealName.isReferencingProperty(getName())) {
      sb.append("'");
      sb.append(escapeValue(getValue()));
      sb.append("'");
    } else {
      sb.append(getValue());
    }
    return sb.toString();
  }

  @Override
  public boolean referencesSymbolicName(IObjectMap objectMap) {
    // True only if ObjectMapUtils accepts the value as a symbolic name and the given map has it as
    // a key.
    return ObjectMapUtils.isSymbolicNameString(getValue()) && objectMap.containsKey(getValue());
  }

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
    // Backslashes are doubled before quotes are escaped; the reverse order would double the
    // backslash just added, turning o'k into o\\'k rather than o\'k.
    return val.replace("\\", "\\\\").replace("'", "\\'");
  }

  public IRealNameProperty deepCopy() {
    // The fields are immutable strings and an enum, so a new instance with the same values is
    // independent of this one.
    return new RealNameProperty(name, compType, value);
  }

}
