package com.cyvafen.squish.runner;

/**
 * Told by the runner that starts an application when that application fails its sanity check.
 */
public interface IStartAppListener {

	/**
	 * @param autId the id of the application that failed
	 * @param msg the runner's message
	 */
	void sanityCheckFailed(int autId, String msg);
}
