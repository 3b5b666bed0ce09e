/*
 * Parses the XML once in the constructor and keeps only the document element. Each getter searches
 * that tree again when it is called. Single settings come through value and lists through
 * elements, so a new setting needs only a getter calling value with its tag name.
 */
package com.cyvafen.squish.runner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The server settings that "squishrunner --info all" prints as XML: one child element of the
 * document element per setting (text content), a webBrowser element (attributes id, path) per
 * known browser and a toolkitWrapper element per wrapper. A missing setting reads as "".
 */
public class RunnerInfoAll {
    public static class WebBrowserInfo {
        public final String id;
        public final String path;

        public WebBrowserInfo(String id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    /** A device the server can run applications on. */
    public static class Device {
        public final String name;

        public Device(String name) {
            this.name = name;
        }
    }

    private final Element root;

    public RunnerInfoAll(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }

    /**
     * getElementsByTagName searches all descendants, not just direct children, in document order.
     * The first match wins and its text is trimmed, so <AUTTimeout> 20 </AUTTimeout> gives "20".
     */
    private String value(String name) {
        NodeList l = root.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    /**
     * The cast holds because getElementsByTagName returns only element nodes; an absent tag gives
     * an empty list.
     */
    private List<Element> elements(String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList l = root.getElementsByTagName(name);
        for (int i = 0; i < l.getLength(); i++) {
            Node n = l.item(i);
            result.add((Element) n);
        }
        return result;
    }

    public String getResponseTimeout() {
        return value("responseTimeout");
    }

    public String getAUTTimeout() {
        return value("AUTTimeout");
    }

    public String getAUTPMTimeout() {
        return value("AUTPMTimeout");
    }

    public String getDefaultWebBrowser() {
        return value("defaultWebBrowser");
    }

    public String getCursorAnimation() {
        return value("cursorAnimation");
    }

    public List<WebBrowserInfo> getWebBrowsers() {
        List<WebBrowserInfo> browsers = new ArrayList<WebBrowserInfo>();
        for (Element e : elements("webBrowser")) {
            // getAttribute returns "" for a missing attribute, so a browser without a path
            // attribute gets an empty path rather than null.
            browsers.add(new WebBrowserInfo(e.getAttribute("id"), e.getAttribute("path")));
        }
        return browsers;
    }

    public List<String> getToolkitWrappers() {
        List<String> wrappers = new ArrayList<String>();
        for (Element e : elements("toolkitWrapper")) {
            // Each wrapper's full text content is trimmed, so surrounding whitespace and line
            // breaks in the XML do not reach the list.
            wrappers.add(e.getTextContent().trim());
        }
        return wrappers;
    }
}
