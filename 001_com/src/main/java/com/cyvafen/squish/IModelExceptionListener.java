package com.cyvafen.squish;

/** Told by {@link Logging#uncaughtThreadException(Throwable)} of an exception no model thread caught. */
public interface IModelExceptionListener {
	/**
	 * Takes any Throwable, so Errors can be passed as well as Exceptions.
	 */
	void handleException(Throwable t);
}
