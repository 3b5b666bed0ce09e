/*
 * Holds a screenshot comparison algorithm's name, description and parameter list. Parameters are
 * appended by addParameter and read back in that order through getParams. Equality and hash cover
 * all three, including each parameter's current value.
 */
package com.cyvafen.squish.model.spy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The comparison algorithm of a screenshot verification, with its parameters in file order.
 */
public class Algorithm {
	private final String name;
	private final String description;
	private final List<Parameter> params = new ArrayList<Parameter>();

	public Algorithm(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void addParameter(Parameter parameter) {
		params.add(parameter);
	}

	public List<Parameter> getParams() {
		return params;
	}

	/**
	 * The hash changes whenever addParameter runs or a parameter's value is set, so an Algorithm
	 * must not change while it sits in a hash set.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, description, params);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Algorithm))
			return false;
		Algorithm other = (Algorithm) obj;
		return Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& params.equals(other.params);
	}
}
