/*
 * Receives what a verification-point parse finds: read takes the input stream and a SAX handler,
 * and VerificationPointParser reports the version, type, description and each object's
 * verification list through the other four methods.
 */
package com.cyvafen.squish.internal.verificationpoint.parser;

import com.cyvafen.squish.model.verificationpoint.VPType;
import com.cyvafen.squish.model.verificationpoint.VerificationPointParseException;

import java.io.InputStream;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public interface IVPParseModel {
	public void read(InputStream vpInpStream, DefaultHandler handler)
			throws VerificationPointParseException;

	public void setDescription(String text);
	
	public void setVersion(int version);

	public void setType(VPType type);
	
	public void putVerifications(
			String objectIdentifier,
			List<IVerificationDelegate> verifications);
}
