// Stand-in for TeamCity's form errors (the host program can't be had): written as
// <errors><error id="...">message</error></errors>.
package jetbrains.buildServer.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public class ActionErrors {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String id, String message) {
        errors.put(id, message);
    }

    public boolean hasNoErrors() {
        return errors.isEmpty();
    }

    public void serialize(Element xmlResponse) {
        Element element = new Element("errors");
        for (Map.Entry<String, String> error : errors.entrySet()) {
            element.addContent(new Element("error").setAttribute("id", error.getKey()).setText(error.getValue()));
        }
        xmlResponse.addContent(element);
    }
}
