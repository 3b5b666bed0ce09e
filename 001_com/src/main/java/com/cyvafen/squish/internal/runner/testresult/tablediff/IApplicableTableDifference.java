package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;

import java.util.List;

/**
 * Represents a difference between the reference and the changed table that can be applied when building a new table.
 * 
 * Rows have an identifier - the row number. This identifier does not
 * necessarily match the index in the table being built, so the implementation
 * of apply() may not naively trust the row numbers.
 */
public interface IApplicableTableDifference {

	/**
	 * Appends the rows resulting from this difference to newTable and
	 * returns the number of rows that were consumed from the reference table.
	 */
	public int apply(List<ITableVerificationRow> newTable);

}
