package com.cyvafen.squish.model.verificationpoint;

public interface ITableVerificationCell {

	/**
	 * Attaches a cell value for the specified section name.
	 * 
	 * @param sectionName
	 * @param cell
	 */
	void put(String sectionName, String cell);

	/**
	 * Get the contents of the cell in the section named sectionName.
	 * 
	 * @param sectionName
	 * @return Contents of the cell in the specified section.
	 */
	String get(String sectionName);

	/**
	 * Cells are compared by their contents in each section, so equal cells must give equal hash
	 * codes.
	 */
	int hashCode();

	boolean equals(Object obj);

	String toString();

}
