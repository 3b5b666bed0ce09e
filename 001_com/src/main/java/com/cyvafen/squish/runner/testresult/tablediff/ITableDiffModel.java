package com.cyvafen.squish.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;

import java.util.List;

/**
 * The differences between an expected and an actual table, in row order.
 */
public interface ITableDiffModel extends Iterable<ITableDifferenceElement> {

	int getColumnCount();

	/** Returns a new table with the differences applied to inputTable. */
	List<ITableVerificationRow> apply(List<ITableVerificationRow> inputTable);

}
