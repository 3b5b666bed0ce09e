// Stand-in for Bamboo's set of an agent's capabilities, by key.
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.HashMap;
import java.util.Map;

public class CapabilitySet {
    private final Map<String, Capability> capabilities = new HashMap<String, Capability>();

    public void addCapability(Capability capability) {
        capabilities.put(capability.getKey(), capability);
    }

    /** The capability with this key, or null if the agent lacks it. */
    public Capability getCapability(String key) {
        return capabilities.get(key);
    }
}
