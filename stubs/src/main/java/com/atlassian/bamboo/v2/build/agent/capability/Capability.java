// Stand-in for Bamboo's agent capability: a key and its value (for a custom capability, a path).
package com.atlassian.bamboo.v2.build.agent.capability;

public class Capability {
    private final String key;
    private final String value;

    public Capability(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
