/*
 * Base for one row of a table difference: a fixed row number plus a growable list of cells that
 * subclasses reach directly. Rows compare by exact class, row number and cells in order, so rows
 * of two different subclasses with equal data are never equal.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationCell;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDifferenceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a table difference: its row number and its cells.
 */
public abstract class AbstractTableDifferenceRow implements ITableDifferenceElement {

	private static final long serialVersionUID = 1L;

	private final int line;

	/**
	 * Cells in the order they were added; duplicates are kept.
	 */
	protected final List<ITableVerificationCell> cells = new ArrayList<ITableVerificationCell>();

	public AbstractTableDifferenceRow(int line) {
		this.line = line;
	}

	public void addCell(ITableVerificationCell cell) {
		cells.add(cell);
	}

	/**
	 * Throws IndexOutOfBoundsException for num outside 0 to cellCount() - 1.
	 */
	public ITableVerificationCell getCell(int num) throws IndexOutOfBoundsException {
		return cells.get(num);
	}

	public int cellCount() {
		return cells.size();
	}

	public int getRowNumber() {
		return line;
	}

	@Override
	public int hashCode() {
		// Row number first, then the list hash. For example, row 3 with no cells gives 31 * 3 + 1
		// = 94, since an empty list hashes to 1.
		return 31 * line + cells.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AbstractTableDifferenceRow other = (AbstractTableDifferenceRow) obj;
		return line == other.line && cells.equals(other.cells);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [line=" + line + ", cells=" + cells + "]";
	}

}
