/*
 * A SAX handler for one Verification element that also exposes its object name and
 * expected-failure flag.
 */
package com.cyvafen.squish.internal.verificationpoint.parser;

import org.xml.sax.ContentHandler;

public interface IVerificationDelegate extends ContentHandler {
	public String getObjectName();

	public boolean isExpectedFailure();
}
