/*
 * Builds a verification-point XML document in memory with the JDK DOM API and streams it to a
 * caller-supplied OutputStream. write creates the VerificationPoint root with version and type
 * attributes and a CDATA Description. writeVPs then walks every collection in the map and sends
 * each verification to the serializer for the single VPType given for the whole document, casting
 * it to that concrete class. Each serializer builds a detached Verification element from the
 * shared Document, and write appends them to the root in iteration order before a Transformer
 * prints the tree. The version decides optional output: grab options from 4 on, and a base64 copy
 * of property values above 1.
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
import com.cyvafen.squish.model.verificationpoint.TitanVerification;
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class VerificationPointWriter {

	/**
	 * Serializes all verifications of one VP into the stream. The map keys are never read, only
	 * the value collections, in the map's own iteration order. Every verification must be of the
	 * class that matches type, or the cast in writeVPs throws ClassCastException.
	 */
	public static void write(OutputStream os, VPType type, int version, String description,
			Map<String, Collection<IVerification>> verifications) throws ParserConfigurationException, IOException,
			TransformerException, TransformerFactoryConfigurationError, SAXException {
		// write document
		Document vpxml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootNode = vpxml.createElement("VerificationPoint");
		rootNode.setAttribute("version", String.valueOf(version));
		// An unrecognised type still produces a document, just without a type attribute on the
		// root; only a warning is logged.
		if (type == VPType.ObjectPropertiesVP) {
			rootNode.setAttribute("type", "ObjectProperties");
		} else if (type == VPType.ScreenshotVP) {
			rootNode.setAttribute("type", "Screenshot");
		} else if (type == VPType.TableVP) {
			rootNode.setAttribute("type", "Table");
		} else if (type == VPType.TitanVP) {
			rootNode.setAttribute("type", "Visual");
		} else {
			Logging.log().warning("Unknow type when writing VerificationPoint");
		}

		Element descNode = vpxml.createElement("Description");
		// CDATA keeps markup characters in the description literal instead of turning them into
		// entity references.
		descNode.appendChild(vpxml.createCDATASection(description));
		rootNode.appendChild(descNode);

		// write verifications
		List<Element> nodes = writeVPs(vpxml, verifications, version, type);
		for (Element node : nodes) {
			rootNode.appendChild(node);
		}

		vpxml.appendChild(rootNode);

		// write to outputstream
		final String lineSepPropKey = "line.separator";
		// System properties are JVM-wide, so the previous separator is saved here and written back
		// after transform returns.
		String systemSep = System.getProperty(lineSepPropKey);
		System.setProperty(lineSepPropKey, "\n"); // force Unix line endings in the output
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "0"); // one element per line, unindented, on every JDK
		t.transform(new DOMSource(vpxml), new StreamResult(os));
		System.setProperty(lineSepPropKey, systemSep);
	}

	/**
	 * Flattens all collections into one list in iteration order. The branch is chosen from the
	 * document type, not from each object, so one verification of another class fails its cast.
	 * For an unknown type each verification becomes an empty Verification element, so there is
	 * still one element per input.
	 */
	private static List<Element> writeVPs(Document elementProvider,
			Map<String, Collection<IVerification>> verifications, int version, VPType type)
					throws IOException, ParserConfigurationException, SAXException {
		List<Element> nodeList = new ArrayList<Element>();
		for (Collection<IVerification> vs : verifications.values()) {
			for (IVerification currV : vs) {
				if (type == VPType.ScreenshotVP) {
					Element v = serializeScreenshotVerification((ScreenshotVerification) currV, version,
							elementProvider);
					nodeList.add(v);
				} else if (type == VPType.ObjectPropertiesVP) {
					Element v = serializePropertyVerification((ObjectPropertiesVerification) currV, version,
							elementProvider);
					nodeList.add(v);
				} else if (type == VPType.TableVP) {
					Element v = serializeTableVerification((TableVerification) currV, elementProvider);
					nodeList.add(v);
				} else if (type == VPType.TitanVP) {
					Element v = serializeTitanVerification((TitanVerification) currV, elementProvider);
					nodeList.add(v);
				} else {
					nodeList.add(elementProvider.createElement("Verification"));
					Logging.log().warning("Unknown VPType hit when writing VP");
				}
			}
		}
		return nodeList;
	}

	/**
	 * adoptNode moves the cloned node into this Document so it can be appended under the
	 * Verification element. cleanupResources is called only after the node has been taken from the
	 * verification.
	 */
	private static Element serializeTitanVerification(TitanVerification currV, Document elementProvider)
			throws ParserConfigurationException, SAXException, IOException {
		Element v = elementProvider.createElement("Verification");
		v.setAttribute("object", currV.getObjectName());
		v.appendChild(elementProvider.adoptNode(currV.getClonedTitanDataNode()));
		currV.cleanupResources();
		return v;
	}

	/**
	 * Writes one table element whose attributes are the table's active properties, then one row
	 * element per table row and one cell per cell. Each cell holds only its "text" value inside a
	 * nested text element; no other cell keys are written.
	 */
	private static Element serializeTableVerification(TableVerification verification, Document newElementProvider) {
		Element v = newElementProvider.createElement("Verification");
		v.setAttribute("object", verification.getObjectName());

		Element elTable;
		Table table;
		Element elRow;
		Element elCell;
		Element elCellAttr;
		Text elCellAttrVal;

		// <Verification object="MainWindow.Panel/Splitter.Tree">
		// <table consistent="True" older="...glob-pattern...">
		table = verification.getTable();
		elTable = newElementProvider.createElement("table");
		for (Map.Entry<String, String> prop : table.activeProperties().entrySet()) {
			elTable.setAttribute(prop.getKey(), prop.getValue());
		}
		for (ITableVerificationRow row : table) {
			elRow = newElementProvider.createElement("row");
			for (ITableVerificationCell cell : row) {
				elCell = newElementProvider.createElement("cell");
				elCellAttr = newElementProvider.createElement("text");
				// Text nodes are escaped by the transformer on output, so cell text may contain
				// markup characters.
				elCellAttrVal = newElementProvider.createTextNode(cell.get("text"));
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
	 * Writes the object and type attributes, then options only when version is at least 4 and the
	 * grab options are positive (version 3 with options 2 writes none, and so does version 4 with
	 * options 0). xfail is added only for expected failures. The element then gets the image text,
	 * the Mask with one Rect per mask rectangle, and an Algorithm element when one is set.
	 */
	private static Element serializeScreenshotVerification(ScreenshotVerification verification, int version,
			Document newElementProvider) {
		Element v = newElementProvider.createElement("Verification");
		v.setAttribute("object", verification.getObjectName());
		v.setAttribute("type", verification.getType());

		if (version >= 4 && verification.getGrabOptions() > 0) {
			v.setAttribute("options", String.valueOf(verification.getGrabOptions()));
		}
		if (verification.isExpectedFailure()) {
			v.setAttribute("xfail", "true");
		}

		// The screenshot bytes go out as one Base64 text node placed before the Mask element;
		// a verification without an image yet gets none.
		if (verification.getScreenshotAsByteArray() != null) {
			// DONT_BREAK_LINES gives the encoding without inserted line breaks, as a single text
			// run.
			String screenshotEncoded = Base64.encodeBytes(verification.getScreenshotAsByteArray(), Base64.DONT_BREAK_LINES);
			Text screenshot = newElementProvider.createTextNode(screenshotEncoded);
			v.appendChild(screenshot);
		}

		// Mask is always written, even as an empty element when there are no rectangles.
		Element mask = newElementProvider.createElement("Mask");
		for (MaskRectangle r : verification.getMaskIterable()) {
			Element rect = newElementProvider.createElement("Rect");
			rect.setAttribute("x", r.getX());
			rect.setAttribute("y", r.getY());
			rect.setAttribute("width", r.getWidth());
			rect.setAttribute("height", r.getHeight());
			rect.setAttribute("type", r.getType());
			mask.appendChild(rect);
		}
		v.appendChild(mask);

		if (verification.getAlgorithm() != null) {
			Algorithm algorithm = verification.getAlgorithm();
			Element elAlgo = newElementProvider.createElement("Algorithm");
			elAlgo.setAttribute("name", algorithm.getName());
			elAlgo.setAttribute("description", algorithm.getDescription());

			// Each parameter's value becomes element text, while its name and description go into
			// attributes.
			for (Parameter param : algorithm.getParams()) {
				Element elParam = newElementProvider.createElement("Parameter");
				elParam.setAttribute("name", param.getName());
				elParam.setAttribute("description", param.getDescription());
				Text elParamValue = newElementProvider.createTextNode(param.getValue());
				elParam.appendChild(elParamValue);
				elAlgo.appendChild(elParam);
			}

			v.appendChild(elAlgo);
		}

		return v;
	}

	/**
	 * Writes the expected value raw in a CDATA section and, from version 2 on, also as base64 of
	 * its UTF-8 bytes in base64EncodedValue. For example, an expected value "é" with version 2
	 * gives CDATA é plus the base64 of bytes C3 A9, which is "w6k=". Version 1 writes only the
	 * CDATA.
	 */
	private static Element serializePropertyVerification(ObjectPropertiesVerification verification, int version,
			Document newElementProvider) throws IOException {
		Element v = newElementProvider.createElement("Verification");
		v.setAttribute("valueType", verification.getValueType());
		v.setAttribute("property", verification.getPropertyName());
		v.setAttribute("object", verification.getObjectName());
		v.setAttribute("type", verification.getType());
		if (verification.isExpectedFailure()) {
			v.setAttribute("xfail", "true");
		}

		v.appendChild(newElementProvider.createCDATASection(verification.getExpectedValue()));

		if (version > 1) {
			Element base64 = newElementProvider.createElement("base64EncodedValue");
			base64.setTextContent(
					Base64.encodeBytes(verification.getExpectedValue().getBytes("UTF-8"), Base64.DONT_BREAK_LINES));
			v.appendChild(base64);
		}
		return v;
	}
}
