package com.cyvafen.squish.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationCell;

/**
 * A row that was deleted and inserted again with other contents.
 */
public interface ITableDifferenceRowModification extends ITableDifferenceElement {

	/**
	 * The cell before the change; getInsertedCell gives the same cell after it.
	 */
	ITableVerificationCell getDeletedCell(int cellNum);

	ITableVerificationCell getInsertedCell(int cellNum);

	boolean isModified(int cellNum, String attr);

}
