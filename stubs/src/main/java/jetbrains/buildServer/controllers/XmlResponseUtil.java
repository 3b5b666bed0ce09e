// Stand-in for TeamCity's XML response helpers (the host program can't be had).
package jetbrains.buildServer.controllers;

import org.jdom.Element;

public final class XmlResponseUtil {
    public static void writeFormModifiedIfNeeded(Element xmlResponse, RememberState bean) {
        if (bean.isStateModified()) {
            xmlResponse.addContent(new Element("modified"));
        }
    }

    public static void writeTestResult(Element xmlResponse, String testResult) {
        xmlResponse.addContent(new Element("testConnectionResult").setText(testResult));
    }
}
