// Stand-in for TeamCity's form controller (the host program can't be had): a POST is answered with
// the XML document that doPost fills, any other request by doGet.
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public abstract class BaseFormXmlController extends AbstractController {
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if (!"POST".equals(request.getMethod())) {
            return doGet(request, response);
        }
        Element xmlResponse = new Element("response");
        doPost(request, response, xmlResponse);
        response.setContentType("text/xml;charset=UTF-8");
        new XMLOutputter().output(new Document(xmlResponse), response.getWriter());
        return null;
    }

    protected abstract ModelAndView doGet(HttpServletRequest request, HttpServletResponse response);

    protected abstract void doPost(HttpServletRequest request, HttpServletResponse response, Element xmlResponse);

    protected void writeRedirect(Element xmlResponse, String url) {
        xmlResponse.addContent(new Element("redirect").setText(url));
    }

    protected void writeErrors(Element xmlResponse, ActionErrors errors) {
        errors.serialize(xmlResponse);
    }
}
