/*
 * Callbacks a test runner raises as AUTs register, exit or become current.
 */
package com.cyvafen.squish.runner;

public interface ITestRunnerListener {
	/**
	 * Carries a registered AUT's id, name and server address in public, mutable fields. serverHost
	 * and serverPort are copied from the squishServer constructor arguments.
	 */
	public static class AutInformation {
		public AutInformation(int autId, String autName, String squishServerHost, int squishServerPort) {
			this.autId = autId;
			this.autName = autName;
			this.serverHost = squishServerHost;
			this.serverPort = squishServerPort;
		}

		public int autId;
		public String autName;
		public String serverHost;
		public int serverPort;
	}

	
	public void currentAutIdChanged(int autId);
	public void applicationRegistered(AutInformation autInfo);
	public void applicationExited(int autId);
}
