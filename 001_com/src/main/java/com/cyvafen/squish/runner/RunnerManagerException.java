/*
 * Checked exception for runner management failures; for example,
 * RunnerProcessFactory.createInspectRunner throws it when given a negative AUT id.
 */
package com.cyvafen.squish.runner;

public class RunnerManagerException extends Exception {
	private static final long serialVersionUID = 8311427896175017232L;

	public RunnerManagerException(String msg) {
		super(msg);
	}
	
	public RunnerManagerException(Throwable e) {
		super(e);
	}

	public RunnerManagerException(String msg, Throwable e) {
		super(msg, e);
	}
}
