package com.cyvafen.squish.report;

import java.net.URI;

/**
 * A place named in a report: a file, an object in a verification point, a screenshot, ...
 */
public interface ILocation {

	/**
	 * Files, objects and screenshots alike are named by a URI.
	 */
	URI getUri();

}
