/*
 * A verification whose content is a table, reached through getTable.
 */
package com.cyvafen.squish.model.verificationpoint;

public interface ITableVerification extends IVerification {

	ITableVerificationTable getTable();

}
