// Stand-in for Bamboo's base task configurator: the host has no generic task settings here, so the
// base map starts empty and the base context and validation add nothing.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTaskConfigurator {
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        return new HashMap<String, String>();
    }

    public void populateContextForCreate(Map<String, Object> context) {
    }

    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    public void populateContextForView(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
    }
}
