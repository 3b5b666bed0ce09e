// Stand-in for Bamboo's error collection: field errors and form-level error messages of a form.
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorCollection {
    private final Map<String, String> errors = new HashMap<String, String>();
    private final List<String> errorMessages = new ArrayList<String>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
