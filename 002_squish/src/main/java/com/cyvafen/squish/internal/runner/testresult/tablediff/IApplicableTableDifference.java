package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.model.table.ITableRow;

import java.util.List;

/**
 * A diff entry that can rebuild its part of the target table while the input table is being
 * copied.
 */
public interface IApplicableTableDifference {
	
	/**
	 * Applies the modification in here to the table provided.
	 * @param newTable The Table we modify
	 * @return The number of rows of the input table consumed by this modification,
	 * 		   added to its row number to get the row where copying the input table continues
	 */
	public int apply( List<ITableRow> newTable );

}
