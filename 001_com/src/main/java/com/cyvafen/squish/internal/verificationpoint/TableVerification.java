/*
 * Holds the table, object name and expected-failure flag of one table verification. Only the flag
 * can change after construction.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.internal.verificationpoint.parser.TableVerificationDelegate;
import com.cyvafen.squish.model.verificationpoint.ITableVerification;

/**
 * Result of a Verification Point comparing a table object with an expected Table.
 */
public class TableVerification implements ITableVerification {
	private final Table table;
	private final String objectName;
	/**
	 * Not final, since setExpectedFailure may change it later.
	 */
	private boolean isExpectedFailure;

	public TableVerification(final Table table, final String objectName, final boolean isExpectedFailure) {
		this.table = table;
		this.objectName = objectName;
		this.isExpectedFailure = isExpectedFailure;
	}

	public TableVerification(final TableVerificationDelegate parsedData) {
		// Reads the three values from the parser's delegate once, at construction.
		this(parsedData.getTable(), parsedData.getObjectName(), parsedData.isExpectedFailure());
	}

	@Override
	public Table getTable() {
		return table;
	}

	@Override
	public String getObjectName() {
		return objectName;
	}

	@Override
	public void setExpectedFailure(final boolean isExpectedFailure) {
		this.isExpectedFailure = isExpectedFailure;
	}

	@Override
	public boolean isExpectedFailure() {
		return isExpectedFailure;
	}
}
