/*
 * Pairs a deletion and an insertion that TableDiffModel found at the same row number into one
 * changed row. Cell reads default to the inserted side, and the deleted side stays reachable for
 * comparison. Applying it writes the inserted row in place of the old one.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.table.ITableCell;
import com.cyvafen.squish.model.table.ITableRow;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowDeletion;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowInsertion;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowModification;

import java.util.List;

public class RowModification implements ITableDifferenceRowModification, IApplicableTableDifference {
	private final ITableDifferenceRowDeletion deletedRow;
	private final ITableDifferenceRowInsertion insertedRow;

	public RowModification( int line, ITableDifferenceRowInsertion ins, ITableDifferenceRowDeletion del ) {
		super();
		this.deletedRow = del;
		this.insertedRow = ins;
	}

	@Override
	public ITableCell getDeletedCell(int cellNum) {
		return deletedRow.getCell(cellNum);
	}

	@Override
	public ITableCell getCell(int num) throws IndexOutOfBoundsException {
		return this.getInsertedCell(num);
	}

	@Override
	public ITableCell getInsertedCell(int cellNum) {
		return insertedRow.getCell(cellNum);
	}

	@Override
	public boolean isModified(int cellNum, String attr) {
		// A cell missing from either side counts as modified; e.g. with 2 deleted and 3 inserted
		// cells, cellNum 2 gives true without comparing attr.
		return deletedRow.cellCount() > cellNum && insertedRow.cellCount() > cellNum
			? !deletedRow.getCell(cellNum).get(attr).equals( insertedRow.getCell(cellNum).get(attr) )
			: true;
	}

	@Override
	public int cellCount() {
		return insertedRow.cellCount();
	}

	@Override
	public int getRowNumber() {
		// TableDiffModel only pairs rows with equal row numbers, so this matches the deleted
		// side's number.
		return insertedRow.getRowNumber();
	}

	@Override
	public int apply( List<ITableRow> newTable ) {
		((IApplicableTableDifference)insertedRow).apply( newTable );
		// One input row, the replaced one, is consumed, so its old version is not copied.
		return 1;
	}

	@Override
	public String toString() {
		return "RowModification [deletedRow=" + deletedRow + ", insertedRow=" + insertedRow + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deletedRow == null) ? 0 : deletedRow.hashCode());
		result = prime * result + ((insertedRow == null) ? 0 : insertedRow.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RowModification other = (RowModification) obj;
		if (deletedRow == null) {
			if (other.deletedRow != null)
				return false;
		} else if (!deletedRow.equals(other.deletedRow))
			return false;
		if (insertedRow == null) {
			if (other.insertedRow != null)
				return false;
		} else if (!insertedRow.equals(other.insertedRow))
			return false;
		return true;
	}

}
