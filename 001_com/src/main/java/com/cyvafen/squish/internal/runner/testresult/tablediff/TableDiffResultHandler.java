/*
 * Forwards SAX events of a table difference to a TableDiffParserHandler, which fills the
 * TableDiffModel it was built with. getMessage returns that same model.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.runner.testresult.IComplexDescription;
import com.cyvafen.squish.runner.testresult.IResultHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a "tablediff" description into a TableDiffModel; reset starts a fresh model.
 */
public class TableDiffResultHandler implements IResultHandler {

	private TableDiffModel model;
	private TableDiffParserHandler parser;

	public TableDiffResultHandler() {
		// The constructor relies on reset for the first model and parser, so the forwarding
		// methods never meet a null parser.
		reset();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		parser.startElement(uri, localName, qName, attributes);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		parser.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		parser.characters(ch, start, length);
	}

	public IComplexDescription getMessage() {
		return model;
	}

	public void reset() {
		// Creates a fresh parser for each model. A model returned earlier by getMessage keeps its
		// content and is no longer filled.
		model = new TableDiffModel();
		parser = new TableDiffParserHandler(model);
	}

}
