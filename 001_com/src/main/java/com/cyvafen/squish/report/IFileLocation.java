package com.cyvafen.squish.report;

/**
 * A location in a file; -1 means the line or character index is not known.
 */
public interface IFileLocation extends ILocation {

	int getLineNumber();

	/**
	 * Like the line number, -1 when unknown, so check before using it as an index.
	 */
	int getCharacterIndex();

}
