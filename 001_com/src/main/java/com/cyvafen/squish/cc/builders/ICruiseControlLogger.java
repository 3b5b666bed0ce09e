/*
 * Sink for CruiseControl build-log messages, each tagged error or info priority.
 */
package com.cyvafen.squish.cc.builders;

interface ICruiseControlLogger {

	enum Priority {
		ERR,
		INFO
	}
	
	void logMsg(String msg, Priority prio);

}
