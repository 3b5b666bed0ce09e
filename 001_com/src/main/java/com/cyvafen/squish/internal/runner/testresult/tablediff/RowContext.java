/*
 * Represents a table row left unchanged by the diff; applying it appends a new row holding its
 * cells to the table being built and reports one reference row consumed.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.internal.verificationpoint.TableVerificationRow;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowContext;

import java.util.List;

public class RowContext extends AbstractTableDifferenceRow implements ITableDifferenceRowContext, IApplicableTableDifference {

	private static final long serialVersionUID = 7026043358821918222L;

	public RowContext(int line) {
		super(line);
	}

	public int apply(List<ITableVerificationRow> newTable) {
		TableVerificationRow row = new TableVerificationRow();
		row.addAllCells(this.cells);
		newTable.add(row);
		// Returning 1 moves the caller past the reference row that this context row stands for.
		return 1;
	}


}
