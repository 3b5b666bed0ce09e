// Stand-in for Bamboo's capability context: the capabilities of the agent a task runs on.
package com.atlassian.bamboo.v2.build.agent.capability;

public class CapabilityContext {
    private final CapabilitySet capabilitySet;

    public CapabilityContext(CapabilitySet capabilitySet) {
        this.capabilitySet = capabilitySet;
    }

    public CapabilitySet getCapabilitySet() {
        return capabilitySet;
    }
}
