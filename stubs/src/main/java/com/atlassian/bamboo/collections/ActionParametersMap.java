// Stand-in for Bamboo's map of the form parameters a task configuration was submitted with.
package com.atlassian.bamboo.collections;

import java.util.HashMap;

public class ActionParametersMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        return get(key);
    }
}
