package com.cyvafen.squish.runner.testresult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the child elements of one type of description into an IComplexDescription.
 */
public interface IResultHandler {

	void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException;

	void endElement(String uri, String localName, String qName) throws SAXException;

	/**
	 * SAX may split one text node over several calls, so implementations must collect the pieces
	 * rather than keep the last.
	 */
	void characters(char[] ch, int start, int length) throws SAXException;

	/** The description parsed since the last reset. */
	IComplexDescription getMessage();

	/** Starts a new description. */
	void reset();

}
