/*
 * Callback pair: a verification added, or one removed with its object name and a success flag.
 */
package com.cyvafen.squish.model.verificationpoint;

public interface IVPListener {

	void addedVerification(IVerification verification);

	void removedVerification(String objectName, IVerification verification, boolean succeeded);

}
