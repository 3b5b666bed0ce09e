/*
 * Represents a row removed from the reference table; applying it appends nothing and reports one
 * consumed reference row, so that row is skipped.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowDeletion;

import java.util.List;

public class RowDeletion extends AbstractTableDifferenceRow implements ITableDifferenceRowDeletion, IApplicableTableDifference {

	private static final long serialVersionUID = 8781169355489443040L;

	public RowDeletion(int line) {
		super(line);
	}

	public int apply(List<ITableVerificationRow> newTable) {
		// The 1 advances the caller's reference position past the deleted row.
		return 1;
	}

}
