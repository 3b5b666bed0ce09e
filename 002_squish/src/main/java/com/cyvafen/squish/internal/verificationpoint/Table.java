/*
 * Holds the rows of a table verification in insertion order, plus a map of active properties that
 * is copied both on construction and on read. Rows are added one at a time, or replaced all at
 * once by patch, which passes the current list to a table diff model and keeps whatever list it
 * returns. Equality and hashing compare the properties and the rows in order.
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
	private Map<String, String> activeProperties = new HashMap<String, String>();
	
	public Table(Map<String, String> properties) {
		// Copies the map so later changes to the caller's map don't reach this table.
		this.activeProperties = new HashMap<String, String>(properties);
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
	    	// The column count comes from the first row only; rows of other widths aren't checked.
	    	return rows.iterator().next().columnCount();
	    }
	    return 0;
    }

	@Override
    public ITableVerificationRow[] tableRowsAsArray() {
	    // A snapshot; rows added later don't appear in the returned array.
	    return rows.toArray(new ITableVerificationRow[0]);
    }

	@Override
    public Iterator<ITableVerificationRow> iterator() {
	    // A live iterator, so adding a row during iteration makes the next step throw
	    // ConcurrentModificationException.
	    return rows.iterator();
    }
	

	public void addRow(ITableVerificationRow row) {
		rows.add(row);
    }

	public Map<String, String> activeProperties() {
	    // Returns a copy, so callers can't change the stored properties.
	    return new HashMap<String, String>(activeProperties);
    }

	@Override
    public String toString() {
	    return "Table [rows=" + rows + ", activeProperties=" + activeProperties + "]";
    }

	@Override
    public void patch(ITableDiffModel diff) {
        // Whatever list the diff returns, new or the same, becomes the row list, and later addRow
        // calls write into it.
        rows = diff.apply(rows);
    }

	@Override
    public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((activeProperties == null) ? 0 : activeProperties.hashCode());
	    result = prime * result + ((rows == null) ? 0 : rows.hashCode());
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
	    Table other = (Table) obj;
	    if (activeProperties == null) {
		    if (other.activeProperties != null)
			    return false;
	    } else if (!activeProperties.equals(other.activeProperties))
		    return false;
	    if (rows == null) {
		    if (other.rows != null)
			    return false;
	    } else if (!rows.equals(other.rows))
		    return false;
	    return true;
    }

}
