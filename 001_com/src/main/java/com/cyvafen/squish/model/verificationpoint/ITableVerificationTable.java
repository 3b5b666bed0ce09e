package com.cyvafen.squish.model.verificationpoint;

import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

public interface ITableVerificationTable extends Iterable<ITableVerificationRow> {

	/**
	 * Applies the given difflist to this table
	 * 
	 * @param diffList
	 */
	void patch(ITableDiffModel diffList);

	/**
	 * Return the number of rows this table holds.
	 * 
	 * @return row-count
	 */
	int rowCount();

	/**
	 * Returns the number of columns this table holds.
	 * 
	 * @return column-count
	 */
	int columnCount();

	/**
	 * Returns the tables rows as an array.
	 * 
	 * @return ITableVerificationRow[]
	 */
	ITableVerificationRow[] tableRowsAsArray();

	String toString();

	int hashCode();

	/**
	 * Conducts an equality check for another table.
	 * 
	 * @param obj
	 * @return true or false depending on whether the tables are identical.
	 */
	boolean equals(Object obj);

}
