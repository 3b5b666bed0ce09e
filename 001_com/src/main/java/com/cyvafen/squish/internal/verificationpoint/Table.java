/*
 * Holds the rows of a table verification plus a map of active properties, which is copied on the
 * way in and on the way out so callers cannot alter the stored map. Rows can be added one at a
 * time or replaced wholesale by applying a diff model, and equality covers both the rows and the
 * properties.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationTable;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Table implements ITableVerificationTable {

	private List<ITableVerificationRow> rows = new ArrayList<ITableVerificationRow>();
	private Map<String, String> activeProperties = new HashMap<>();

	/**
	 * Table constructor
	 * @param properties the properties active for this table; a copy is stored
	 */
	public Table(final Map<String, String> properties) {
		activeProperties = new HashMap<>(properties);
	}

	public Table() {
		this(Collections.<String, String>emptyMap());
	}
	
	@Override
	public int rowCount() {
		return rows.size();
	}

	@Override
	public int columnCount() {
		if (rowCount() > 0) {
			// Only the first row is asked, so its width stands for the whole table; an empty table
			// reports 0.
			return rows.iterator().next().columnCount();
		}

		return 0;
	}

	@Override
	public ITableVerificationRow[] tableRowsAsArray() {
		// Returns a fresh array, so changing it leaves the row list intact, though the rows
		// themselves are shared.
		return rows.toArray(new ITableVerificationRow[0]);
	}

	public Iterator<ITableVerificationRow> iterator() {
		return this.rows.iterator();
	}
	
	public void addRow(final ITableVerificationRow row) {
		this.rows.add(row);
	}
	
	public Map<String, String> activeProperties() {
		return new HashMap<>(activeProperties);
	}

	@Override
	public String toString() {
		return "Table [rows=" + rows + ", activeProperties=" + activeProperties + "]";
	}

	public void patch(final ITableDiffModel diff) {
		// The list returned by apply replaces the rows outright; the old list is no longer
		// referenced here.
		this.rows = diff.apply(rows);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((activeProperties == null) ? 0 : activeProperties.hashCode());
		result = prime * result + ((rows == null) ? 0 : rows.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance is never equal even with the same rows and
		// properties.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Table other = (Table) obj;
		if (activeProperties == null) {
			if (other.activeProperties != null) {
				return false;
			}
		} else if (!activeProperties.equals(other.activeProperties)) {
			return false;
		}

		if (rows == null) {
			if (other.rows != null) {
				return false;
			}
		} else if (!rows.equals(other.rows)) {
			return false;
		}

		return true;
	}
}
