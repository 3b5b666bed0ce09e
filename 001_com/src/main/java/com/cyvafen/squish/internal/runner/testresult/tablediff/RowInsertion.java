/*
 * Represents a row that exists only in the changed table; applying it appends a new row holding
 * its cells to the table being built without consuming any reference row.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.internal.verificationpoint.TableVerificationRow;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowInsertion;

import java.util.List;

public class RowInsertion extends AbstractTableDifferenceRow implements ITableDifferenceRowInsertion, IApplicableTableDifference {

	private static final long serialVersionUID = -1782631894708650786L;

	public RowInsertion(int line) {
		super(line);
	}

	public int apply(List<ITableVerificationRow> newTable) {
		TableVerificationRow row = new TableVerificationRow();
		row.addAllCells(this.cells);
		newTable.add(row);
		// Returns 0 because an inserted row has no counterpart in the reference table, so the
		// caller's reference position stays at this row's number.
		return 0;
	}

}
