package com.cyvafen.squish.model.verificationpoint;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A verification of a "Visual" verification point: its data is an XML tree that the writer adopts
 * into the verification point document.
 */
public interface TitanVerification extends IVerification {

	/**
	 * A copy of the verification's data element, free to be adopted into another document.
	 */
	Node getClonedTitanDataNode() throws ParserConfigurationException, SAXException, IOException;

	/**
	 * Releases what the data was read from, once it is written.
	 */
	void cleanupResources();
}
