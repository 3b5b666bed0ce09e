/*
 * Keeps a cell's text per section name in a hash map. A second put for the same section replaces
 * the first, and a missing section reads as null.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationCell;

import java.util.HashMap;
import java.util.Map;

/**
 * A table cell: its contents by section name (for example "text").
 */
public class Cell implements ITableVerificationCell {

	private final Map<String, String> sections = new HashMap<String, String>();

	public void put(String sectionName, String cell) {
		sections.put(sectionName, cell);
	}

	public String get(String sectionName) {
		return sections.get(sectionName);
	}

	@Override
	public int hashCode() {
		return sections.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		// Cells are equal when they hold the same sections with equal contents; HashMap equality
		// ignores insertion order.
		return sections.equals(((Cell) obj).sections);
	}

	@Override
	public String toString() {
		return "Cell " + sections;
	}

}
