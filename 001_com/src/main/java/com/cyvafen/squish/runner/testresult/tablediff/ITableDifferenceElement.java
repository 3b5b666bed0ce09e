package com.cyvafen.squish.runner.testresult.tablediff;

import com.cyvafen.squish.model.verificationpoint.ITableVerificationCell;

import java.io.Serializable;

/**
 * One row of a table difference, identified by its row number.
 */
public interface ITableDifferenceElement extends Serializable {

	int getRowNumber();

	int cellCount();

	/**
	 * Throws IndexOutOfBoundsException when num lies outside the row's cells; check against
	 * cellCount() first.
	 */
	ITableVerificationCell getCell(int num) throws IndexOutOfBoundsException;

}
