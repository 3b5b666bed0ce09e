/*
 * Bundles the spy mode, AUT id and URL needed to start inspecting an application.
 */
package com.cyvafen.squish.runner;

import com.cyvafen.squish.model.spy.IInspectRunner;

public interface ISpyParameters {
	public IInspectRunner.SpyMode getSpyMode();
	public int getAutId();
	public String getUrl();
}
