/*
 * Holds the differences between a reference table and a changed table and can rebuild the changed
 * table from the reference one. Elements arrive through add, where a deletion and an insertion
 * with the same row number merge into a single RowModification in the slot of whichever came
 * first. apply then walks the elements in stored order: it copies the untouched reference rows
 * before each element, lets the element append its own rows, and moves a reference cursor forward
 * by the count the element reports. Rows after the last element are copied unchanged.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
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

    /**
     * Difference elements in arrival order; apply expects ascending row numbers here.
     */
    private Vector<ITableDifferenceElement> ccs = new Vector<ITableDifferenceElement>();

    /**
     * Does a linear search for the first opposite-kind element with the same row number and
     * replaces it in place through the iterator. Two deletions, two insertions, or context rows
     * are never merged.
     */
    public void add(ITableDifferenceElement newRow)
    {
        boolean found = false;
        ListIterator<ITableDifferenceElement> it = ccs.listIterator();
        while (it.hasNext()) {
        	ITableDifferenceElement itRow = it.next();
        	if(newRow instanceof ITableDifferenceRowInsertion
        	&& itRow instanceof ITableDifferenceRowDeletion){
        		ITableDifferenceRowDeletion del = (ITableDifferenceRowDeletion) itRow;
        		ITableDifferenceRowInsertion ins = (ITableDifferenceRowInsertion) newRow;
        		// A deletion for a different row is not a partner; keep looking.
        		if(del.getRowNumber()!=ins.getRowNumber())
        			continue;
        		it.set(new RowModification(del.getRowNumber(), ins, del));
        		found = true;
        		break;
        	} else if(newRow instanceof ITableDifferenceRowDeletion
        	       && itRow instanceof ITableDifferenceRowInsertion){
        		ITableDifferenceRowDeletion del = (ITableDifferenceRowDeletion) newRow;
        		ITableDifferenceRowInsertion ins = (ITableDifferenceRowInsertion) itRow;
        		if(del.getRowNumber()!=ins.getRowNumber())
        			continue;
        		it.set(new RowModification(del.getRowNumber(), ins, del));
        		found = true;
        		break;
        	}
        }
        // With no partner, the element goes to the end, so arrival order decides the order apply
        // uses.
        if(!found) 
        	ccs.add(newRow);
    }

    /**
     * Returns the cell count of the first difference element, or 0 if there is none.
     */
    public int getColumnCount() {
        return ccs.size()>0 ? ccs.iterator().next().cellCount() : 0;
    }
    

    public Iterator<ITableDifferenceElement> iterator() {
        return ccs.iterator();
    }

    
    /**
     * Returns a new table with the changes applied to inputTable.
     */
    public List<ITableVerificationRow> apply(List<ITableVerificationRow> inputTable) {
    	
    	List<ITableVerificationRow> newTable = new ArrayList<ITableVerificationRow>();
    	
    	// Index of the next reference row not yet written to newTable.
    	int curTableRow = 0;
    	for(ITableDifferenceElement changedRow : this.ccs) {
    		
    		// Copies the untouched rows between the cursor and this element's row. The bound on
    		// inputTable.size() stops row numbers past the end from reading out of range. An
    		// element whose row number does not exceed the cursor copies nothing.
    		if(changedRow.getRowNumber() > curTableRow)
    		{
    			for(int i=curTableRow; i<changedRow.getRowNumber() && i<inputTable.size(); i++)
    				newTable.add(inputTable.get(i));
    		}
    		
    		// Example with five input rows, a RowDeletion at 2 and then a RowInsertion at 4: rows
    		// 0 and 1 are copied and the cursor becomes 3; row 3 is copied, the new row is added,
    		// and the cursor becomes 4. Elements not implementing the interface neither add rows
    		// nor move the cursor.
    		if(changedRow instanceof IApplicableTableDifference)
    			curTableRow = changedRow.getRowNumber() + ((IApplicableTableDifference)changedRow).apply(newTable);
    	}
    	
    	// Copies the rest; in the example, row 4 follows the inserted row.
    	if(curTableRow < inputTable.size())
    		for(int i=curTableRow; i<inputTable.size();i++)
    			newTable.add(inputTable.get(i));
    	
    	return newTable;
    }

	
	/**
	 * Hash and equality depend only on the element list, so order matters.
	 */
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
