/*
 * A row of table cells kept in insertion order, which serves as the column order. Rows are equal
 * when their cells are equal, position by position.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationCell;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table row: its cells in column order.
 */
public class TableVerificationRow implements ITableVerificationRow {

	private final List<ITableVerificationCell> cells = new ArrayList<ITableVerificationCell>();

	public void addCell(ITableVerificationCell cell) {
		cells.add(cell);
	}

	public void addAllCells(List<ITableVerificationCell> newCells) {
		cells.addAll(newCells);
	}

	/**
	 * index counts from 0; an index at or past columnCount() throws IndexOutOfBoundsException.
	 */
	public ITableVerificationCell getCell(int index) {
		return cells.get(index);
	}

	public int columnCount() {
		return cells.size();
	}

	/**
	 * The iterator walks the live list, so adding cells during iteration can make it fail with
	 * ConcurrentModificationException.
	 */
	public Iterator<ITableVerificationCell> iterator() {
		return cells.iterator();
	}

	@Override
	public int hashCode() {
		return cells.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return cells.equals(((TableVerificationRow) obj).cells);
	}

	@Override
	public String toString() {
		return "TableVerificationRow " + cells;
	}

}
