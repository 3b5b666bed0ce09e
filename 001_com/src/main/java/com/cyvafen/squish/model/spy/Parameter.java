package com.cyvafen.squish.model.spy;

import java.util.Objects;

/**
 * A named parameter of a screenshot comparison Algorithm; its value is the element text of the
 * verification point file.
 */
public class Parameter {
	private final String name;
	private final String description;
	/**
	 * The only mutable field; null until setValue is called.
	 */
	private String value;

	public Parameter(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		// Changes after setValue, so don't change the value while this object is a key in a
		// hash-based collection.
		return Objects.hash(name, description, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Parameter))
			return false;
		Parameter other = (Parameter) obj;
		return Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& Objects.equals(value, other.value);
	}
}
