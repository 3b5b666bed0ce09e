/*
 * Contract for collecting Runnable tasks and a separate run entry point.
 */
package com.cyvafen.squish;

public interface RunnableExecutor {
	public void addRunnable(Runnable r);
	public void run();
}
