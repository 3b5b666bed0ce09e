package com.cyvafen.squish.model.spy;

/**
 * Notified when an inspect runner becomes ready and when it quits.
 */
public interface ITestSpyListener {
	void spyReady(IInspectRunner inspectRunner);

	/**
	 * Use the argument to tell runners apart when one listener serves several.
	 */
	void spyQuitted(IInspectRunner inspectRunner);
}
