/*
 * Pairs a deletion and an insertion that share a row number into one changed row, as built by
 * TableDiffModel.add. Cell reads, the cell count and the row number come from the inserted row,
 * while getDeletedCell reaches the old values; isModified compares the two per attribute. Applying
 * it writes the inserted row and consumes the one reference row it replaces, so in the rebuilt
 * table the new content takes the old row's place.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationCell;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowDeletion;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowInsertion;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowModification;

import java.util.List;

public class RowModification implements ITableDifferenceRowModification, IApplicableTableDifference {

	private static final long serialVersionUID = -4976305342559887600L;

	/**
	 * The old version of the row; it is used only for per-cell comparison and lookup, never
	 * written to the new table.
	 */
	private final ITableDifferenceRowDeletion deletedRow;
	private final ITableDifferenceRowInsertion insertedRow;
	
	public RowModification(int line, ITableDifferenceRowInsertion ins, ITableDifferenceRowDeletion del) {
		deletedRow = del;
		insertedRow = ins;
	}

    public ITableVerificationCell getDeletedCell(int cellNum)
    {
        return deletedRow.getCell(cellNum);
    }

    public ITableVerificationCell getCell(int num) throws IndexOutOfBoundsException
    {
        return getInsertedCell(num);
    }

    public ITableVerificationCell getInsertedCell(int cellNum)
    {
        return insertedRow.getCell(cellNum);
    }

    /**
     * Compares the value of one attribute of cell cellNum in the old and new row with equals, so
     * both rows must have a cell at that index.
     */
    public boolean isModified(int cellNum, String attr)
    {
        return !deletedRow.getCell(cellNum).get(attr).equals(insertedRow.getCell(cellNum).get(attr));
    }

    /**
     * Taken from the inserted row; the deleted row may have a different number of cells.
     */
    public int cellCount()
    {
        return insertedRow.cellCount();
    }

	public int getRowNumber() {
		return insertedRow.getRowNumber();
	}

	/**
	 * insertedRow must also implement IApplicableTableDifference, as RowInsertion does, or the
	 * cast throws ClassCastException; its own return value of 0 is ignored.
	 */
	public int apply(List<ITableVerificationRow> newTable) {
		((IApplicableTableDifference) insertedRow).apply(newTable);
		// Returns 1 because the inserted row replaces one reference row, which must be skipped.
		return 1;
	}

	@Override
	public String toString() {
		return "RowModification [deletedRow=" + deletedRow + ", insertedRow="
				+ insertedRow + "]";
	}

	/**
	 * Combines the hashes of both rows so that it agrees with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((deletedRow == null) ? 0 : deletedRow.hashCode());
		result = prime * result
				+ ((insertedRow == null) ? 0 : insertedRow.hashCode());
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
