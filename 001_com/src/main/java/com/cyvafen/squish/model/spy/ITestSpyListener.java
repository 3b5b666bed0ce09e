/*
 * Notified when a spy becomes ready and when it quits, with that spy passed in.
 */
package com.cyvafen.squish.model.spy;

public interface ITestSpyListener {
	void spyReady(ISpy spy);

	void spyQuitted(ISpy spy);
}
