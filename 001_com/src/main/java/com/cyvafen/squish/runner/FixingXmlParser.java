package com.cyvafen.squish.runner;

/**
 * A report parser that, after a parse error, knows the XML that closes the still open elements of
 * a truncated report.
 */
public interface FixingXmlParser {

	/** The closing XML to append to an incomplete report; empty if nothing was open. */
	String getFixupXml();

}
