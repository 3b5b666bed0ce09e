/*
 * Writes a context row's cells as a new output row, standing in for the input row at its line.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.internal.table.TableRow;
import com.cyvafen.squish.model.table.ITableRow;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowContext;

import java.util.List;

public class RowContext extends AbstractTableDifferenceRow implements ITableDifferenceRowContext, IApplicableTableDifference {

	public RowContext( int line ) {
		super( line );
	}

	@Override
	public int apply( List<ITableRow> newTable ) {
		TableRow row = new TableRow();
		row.addAllCells( cells );
		newTable.add( row );
		// Counting one row as consumed stops TableDiffModel.apply from copying this input row
		// again.
		return 1;
	}

}
