/*
 * Holds the differences of one table comparison in arrival order and replays them on an input
 * table. add merges an insertion and a deletion at the same row number into a RowModification.
 * apply walks the list, copying untouched input rows up to each element's row number and letting
 * the element write its own rows and report how many input rows it used.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.table.ITableRow;
import com.cyvafen.squish.runner.testresult.IComplexDescription;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceElement;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowDeletion;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceRowInsertion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class TableDiffModel implements IComplexDescription, ITableDiffModel {
	private Vector<ITableDifferenceElement> ccs = new Vector<ITableDifferenceElement>();

	public void add(ITableDifferenceElement newRow) {
		boolean found = false;
		ListIterator<ITableDifferenceElement> it = this.ccs.listIterator();
		while (it.hasNext()) {
			ITableDifferenceElement itRow = it.next();
			if (newRow instanceof ITableDifferenceRowInsertion && itRow instanceof ITableDifferenceRowDeletion) {
				ITableDifferenceRowDeletion del = (ITableDifferenceRowDeletion)itRow;
				ITableDifferenceRowInsertion ins = (ITableDifferenceRowInsertion)newRow;
				if (del.getRowNumber() != ins.getRowNumber() ) continue;
				// The modification replaces the earlier element in place, keeping its position in
				// the list; only the first match is merged.
				it.set(new RowModification( del.getRowNumber(), ins, del ));
				found = true;
				break;
			} else if (newRow instanceof ITableDifferenceRowDeletion && itRow instanceof ITableDifferenceRowInsertion) {
				ITableDifferenceRowDeletion del = (ITableDifferenceRowDeletion)newRow;
				ITableDifferenceRowInsertion ins = (ITableDifferenceRowInsertion)itRow;
				if (del.getRowNumber() != ins.getRowNumber() ) continue;
				it.set(new RowModification( del.getRowNumber(), ins, del ));
				found = true;
				break;
			}
		}
		// Unmatched elements go to the end, so the list keeps arrival order.
		if (!found) this.ccs.add(newRow);
	}

	@Override
	public int getColumnCount() {
		return ccs.size() > 0 ? ccs.iterator().next().cellCount() : 0;
	}

	@Override
	public Iterator<ITableDifferenceElement> iterator() {
		return ccs.iterator();
	}

	@Override
	public List<ITableRow> apply(List<ITableRow> inputTable) {
		List<ITableRow> newTable = new ArrayList<ITableRow>();
		int curTableRow = 0; // used to keep track of position in inputTable
		for (ITableDifferenceElement changedRow : ccs) {
			if (changedRow.getRowNumber()>curTableRow) {
				// The i < inputTable.size() bound stops the copy at the end of the input when a
				// row number lies past it.
				for (int i=curTableRow; (i<changedRow.getRowNumber() && i < inputTable.size()); i++) {
					newTable.add(inputTable.get(i));
				}
			}
			if (changedRow instanceof IApplicableTableDifference) {
				// Example: with 5 input rows, a deletion at 1 and then an insertion at 3, row 0 is
				// copied and the deletion sets curTableRow to 2. Row 2 is copied, and the
				// insertion adds its row and sets curTableRow to 3. The tail then copies rows 3
				// and 4.
				curTableRow = changedRow.getRowNumber() + ((IApplicableTableDifference)changedRow).apply(newTable);
			}
		}
		if (curTableRow<inputTable.size()) {
			for (int i=curTableRow; i<inputTable.size(); i++) {
				newTable.add(inputTable.get(i));
			}
		}
		return newTable;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ccs == null) ? 0 : ccs.hashCode());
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
		TableDiffModel other = (TableDiffModel) obj;
		if (ccs == null) {
			if (other.ccs != null)
				return false;
		} else if (!ccs.equals(other.ccs))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "TableDiffModel [ccs=" + ccs + "]";
	}

}
