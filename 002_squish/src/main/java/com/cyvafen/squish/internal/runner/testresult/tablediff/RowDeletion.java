/*
 * Drops one input row: apply writes nothing and reports one row consumed, so TableDiffModel.apply
 * skips the input row at this line.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.table.ITableRow;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowDeletion;

import java.util.List;

public class RowDeletion extends AbstractTableDifferenceRow implements ITableDifferenceRowDeletion, IApplicableTableDifference {

	public RowDeletion( int line ) {
		super( line );
	}

	@Override
	public int apply( List<ITableRow> newTable ) {
		return 1;
	}

}
