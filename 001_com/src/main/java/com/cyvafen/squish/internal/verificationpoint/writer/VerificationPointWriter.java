/*
 * Builds a verification point XML document in memory and writes it to a stream. write creates the
 * VerificationPoint root with version, type and a CDATA Description, then writeVPs turns every
 * verification in the map into one Verification element. writeVPs chooses the serializer for each
 * element from the single VPType passed to write. The table, screenshot and property serializers
 * each return a detached Verification element that write appends under the root before the whole
 * tree is transformed to the stream.
 */
package com.cyvafen.squish.internal.verificationpoint.writer;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.verificationpoint.ObjectPropertiesVerification;
import com.cyvafen.squish.internal.verificationpoint.ScreenshotVerification;
import com.cyvafen.squish.internal.verificationpoint.Table;
import com.cyvafen.squish.internal.verificationpoint.TableVerification;
import com.cyvafen.squish.model.spy.Algorithm;
import com.cyvafen.squish.model.spy.MaskRectangle;
import com.cyvafen.squish.model.spy.Parameter;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationCell;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
import com.cyvafen.squish.model.verificationpoint.IVerification;
import com.cyvafen.squish.model.verificationpoint.VPType;
import com.cyvafen.squish.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Writer implementation that writes a vp file for a {@link VerificationPoint} object model.
 * 
 */
public class VerificationPointWriter {

    /**
     * The version is written in decimal, so 3 becomes version="3". The map keys are never written,
     * and elements follow the iteration order of the map's values.
     */
    public static void write(OutputStream os, VPType type, int version, String description,
            Map<String, Collection<IVerification>> verifications) throws ParserConfigurationException, IOException, TransformerException, TransformerFactoryConfigurationError {
        Document vpxml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rootNode = vpxml.createElement("VerificationPoint");
        rootNode.setAttribute("version", String.valueOf(version));
        // An unknown type only logs a warning: the root then has no type attribute, but the
        // document is still written.
        if (type == VPType.ObjectPropertiesVP) {
            rootNode.setAttribute("type", "ObjectProperties");
        } else if (type == VPType.ScreenshotVP) {
            rootNode.setAttribute("type", "Screenshot");
        } else if(type == VPType.TableVP) {
            rootNode.setAttribute("type", "Table");            
        } else {
            Logging.log().warning("Unknow type when writing VerificationPoint");
        }
        Element descNode = vpxml.createElement("Description");
        // CDATA keeps markup characters in the description literal instead of escaping them.
        descNode.appendChild(vpxml.createCDATASection(description));
        rootNode.appendChild(descNode);
        
        // The verifications are appended after Description, so Description is always the root's
        // first child.
        List<Element> nodes = writeVPs(vpxml, verifications, type);
        for(Element node2 : nodes) {
            rootNode.appendChild(node2);
        }
        vpxml.appendChild(rootNode);
          
        final String lineSepPropKey = "line.separator";
        String systemSep = System.getProperty(lineSepPropKey);
        // The property is set to "\n" only for the transform call and restored afterwards, so any
        // line breaks the transformer takes from it are LF on every platform.
        System.setProperty(lineSepPropKey, "\n");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(vpxml), new StreamResult(os));
        System.setProperty(lineSepPropKey, systemSep);    
    }

    private static List<Element> writeVPs(Document elementProvider, Map<String, Collection<IVerification>> verifications, VPType type) throws IOException {
        List<Element> nodeList = new ArrayList<Element>();
        // Every verification in every collection becomes exactly one element. The cast below
        // assumes each verification matches the type passed in; a mismatched object throws
        // ClassCastException.
        for (Collection<IVerification> vs : verifications.values()) {
            for(IVerification currV : vs) {
                if(type == VPType.ScreenshotVP) {
                    Element v = serializeScreenshotVerification((ScreenshotVerification)currV, elementProvider);
                    nodeList.add(v);
                } else if(type == VPType.ObjectPropertiesVP) {
                    Element v = serializePropertyVerification((ObjectPropertiesVerification)currV, elementProvider);
                    nodeList.add(v);
                } else if(type == VPType.TableVP ) {
                    Element v = serializeTableVerification((TableVerification)currV, elementProvider);
                    nodeList.add(v);                    
                } else {
                    // Unknown types still produce an empty Verification element, so the element
                    // count always equals the number of verifications.
                    nodeList.add(elementProvider.createElement("Verification"));
                    Logging.log().warning("Unknown VPType hit when writing VP");
                }
            }
        }
        return nodeList;
    }

    /**
     * Writes the object name, then one table element whose attributes are the table's active
     * properties, with row and cell children following the iteration order of rows and cells.
     */
    private static Element serializeTableVerification(TableVerification verification, Document newElementProvider) {
            
        Element v = newElementProvider.createElement("Verification");
        v.setAttribute("object", verification.getObjectName());
        final Table table = verification.getTable();
        
        Element elTable = newElementProvider.createElement("table");
        // Each active property becomes an attribute, e.g. an entry rows=2 yields <table rows="2">.
        for(Map.Entry<String, String> prop : table.activeProperties().entrySet()) {
            elTable.setAttribute(prop.getKey(), prop.getValue());
        }
        for(ITableVerificationRow row : table) {
            Element elRow = newElementProvider.createElement("row");
            for(ITableVerificationCell cell : row) {
                Element elCell = newElementProvider.createElement("cell");
                Element elCellAttr = newElementProvider.createElement("text");
                // Only the cell's "text" value is written; any other keys a cell holds are not
                // part of the output.
                Text elCellAttrVal = newElementProvider.createTextNode(cell.get("text"));
                elCellAttr.appendChild(elCellAttrVal);
                elCell.appendChild(elCellAttr);
                elRow.appendChild(elCell);
            }
            elTable.appendChild(elRow);            
        }
        v.appendChild(elTable);
        return v;
    }

    /**
     * xfail is written only when the failure is expected; a missing attribute means false.
     */
    private static Element serializeScreenshotVerification(ScreenshotVerification verification, Document newElementProvider) {
        Element v = newElementProvider.createElement("Verification");
        v.setAttribute("object", verification.getObjectName());
        v.setAttribute("type", verification.getType());
        if (verification.isExpectedFailure()) {
            v.setAttribute("xfail", "true");
        }
        // DONT_BREAK_LINES keeps the whole encoded image on one line, and it becomes the element's
        // first child, ahead of Mask.
        String screenshotEncoded = Base64.encodeBytes(verification.getScreenshotAsByteArray(),
                Base64.DONT_BREAK_LINES);
        Text screenshot = newElementProvider.createTextNode(screenshotEncoded);
        v.appendChild(screenshot);
        // Mask is always written, even when there are no rectangles, and it is then empty.
        Element mask = newElementProvider.createElement("Mask");
        for (MaskRectangle r : verification.getMaskIterable()) {
            Element rect = newElementProvider.createElement("Rect");        
            // Each rectangle value is stored as an attribute string, along with its type.
            rect.setAttribute("x", r.getX());
            rect.setAttribute("y", r.getY());
            rect.setAttribute("width", r.getWidth());
            rect.setAttribute("height", r.getHeight());
            rect.setAttribute("type", r.getType());
            mask.appendChild(rect);
        }
        v.appendChild(mask);
        // The Algorithm element and its Parameter children are written only when an algorithm is
        // set; otherwise the screenshot element ends with Mask.
        if(verification.getAlgorithm()!=null) {
            Algorithm algorithm = verification.getAlgorithm();
            Element elAlgo = newElementProvider.createElement("Algorithm");
            elAlgo.setAttribute("name", algorithm.getName());
            elAlgo.setAttribute("description", algorithm.getDescription());
            for(Parameter param : algorithm.getParams()) {
                Element elParam = newElementProvider.createElement("Parameter");
                elParam.setAttribute("name", param.getName());
                elParam.setAttribute("description", param.getDescription());
                // The parameter value is written as element text, while its name and description
                // are attributes.
                Text elParamValue = newElementProvider.createTextNode(param.getValue());
                elParam.appendChild(elParamValue);
                elAlgo.appendChild(elParam);
            }
            v.appendChild(elAlgo);
        }
        return v;
    }

    /**
     * The expected value is stored twice: as raw CDATA text and as base64 of its UTF-8 bytes in a
     * child element.
     */
    private static Element serializePropertyVerification(ObjectPropertiesVerification verification, Document newElementProvider) throws IOException {
        Element v = newElementProvider.createElement("Verification");
        v.setAttribute("valueType", verification.getValueType());
        v.setAttribute("property", verification.getPropertyName());
        v.setAttribute("object", verification.getObjectName());
        v.setAttribute("type", verification.getType());
        if (verification.isExpectedFailure()) {
            v.setAttribute("xfail", "true");
        }
        v.appendChild(newElementProvider.createCDATASection(verification.getExpectedValue()));
        Element base64 = newElementProvider.createElement("base64EncodedValue");
        // For example, "é" is encoded as the bytes C3 A9, which become "w6k=". getBytes with a
        // charset name can throw UnsupportedEncodingException, an IOException, which is why this
        // method and writeVPs declare IOException.
        base64.setTextContent(Base64.encodeBytes(verification.getExpectedValue().getBytes("UTF-8"), Base64.DONT_BREAK_LINES));
        v.appendChild(base64);
        return v;
    }
}
