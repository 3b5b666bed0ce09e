package com.cyvafen.squish.model.verificationpoint;

public interface ITableVerificationRow extends Iterable<ITableVerificationCell> {

	/**
	 * Returns the cell at position index.
	 * 
	 * @param index
	 * @return ITableVerificationCell at position index.
	 */
	ITableVerificationCell getCell(int index);

	/**
	 * @return Returns the number of cells in this row.
	 */
	int columnCount();

	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

	String toString();

}
