package com.cyvafen.squish.model.verificationpoint;

public interface IVerification {
	
	/**
	 * 
	 * @return the GUI item id
	 */
	String getObjectName();
	
	/**
	 * By default, verifications in a verification point aren't expected to fail. Set this verification as expected to fail, 
	 * so it is interpreted as passed, and a failure is not reported as an error.
	 * 
	 * @param expectedFailure
	 */
	void setExpectedFailure(boolean expectedFailure);
	
	/**
	 * By default, verifications in a verification point aren't expected to fail. Returns true if the verification is expected to fail.
	 * 
	 * @return expectedFailure
	 */
	boolean isExpectedFailure();
}
