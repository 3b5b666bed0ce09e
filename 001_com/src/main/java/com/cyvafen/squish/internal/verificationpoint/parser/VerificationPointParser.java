/*
 * Handles a whole verification-point document through SAX and reports it to an IVPParseModel.
 * VerificationPoint gives the version and type, and the Description text becomes the description.
 * Each Verification gets a new delegate of the matching kind, which then receives that element and
 * every event nested in it. Consecutive Verifications with the same object attribute are grouped
 * into one list, which is handed to putVerifications when the object changes and when
 * VerificationPoint ends.
 */
package com.cyvafen.squish.internal.verificationpoint.parser;

import com.cyvafen.squish.model.verificationpoint.VPType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class VerificationPointParser extends DefaultHandler {

	private final IVPParseModel vp;

	private String currentObj;

	private List<IVerificationDelegate> currentVList;

	/**
	 * Not cleared when its Verification ends, so events for unknown elements after it still reach
	 * the same delegate.
	 */
	private IVerificationDelegate currentV;
	
	private int vpVersion;

	private VPType currentType;

	/**
	 * Collects the Description text; it is reset after Description and after each Verification.
	 */
	private StringBuilder textdata = new StringBuilder();

	private enum Context {
		VerificationPoint, Description, Verification
	}

	private Stack<Context> contextStack = new Stack<Context>();

	public static final String OBJECTPROPERTIES_TYPE = "ObjectProperties";
	public static final String SCREENSHOT_TYPE = "Screenshot";
    public static final String TABLE_TYPE = "Table";


	public VerificationPointParser(IVPParseModel vp) {
		this.vp = vp;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equals("VerificationPoint")) {
			contextStack.push(Context.VerificationPoint);
			
			String version = attributes.getValue("version");
			if (version != null) {
				// The value is parsed as a decimal number, so version="2" gives 2 and a non-number
				// throws NumberFormatException.
				vpVersion = new Integer(version).intValue();
			} else {
				vpVersion = 1; // files without a version attribute are version 1
			}
			vp.setVersion(vpVersion);
			
			String type = attributes.getValue("type");
			// Any type other than the three constants stops parsing with a SAXParseException.
			if (type.equals(OBJECTPROPERTIES_TYPE)) {
				currentType = VPType.ObjectPropertiesVP;
			} else if (type.equals(SCREENSHOT_TYPE)) {
				currentType = VPType.ScreenshotVP;
			} else if (type.equals(TABLE_TYPE)) {
                currentType = VPType.TableVP;
			} else {
				throw new SAXParseException(
						"Unsupported Verification Point type", null);
			}
			vp.setType(currentType);
		} else if (qName.equals("Description")) {
			contextStack.push(Context.Description);
		} else if (qName.equals("Verification")) {
			contextStack.push(Context.Verification);
			// Grouping depends on order: objects A, A, B give one list of two under A when B
			// starts, while A, B, A calls putVerifications for A twice.
			if (currentVList == null) {
				currentObj = attributes.getValue("object");
				currentVList = new ArrayList<IVerificationDelegate>();
			} else if (!attributes.getValue("object").equals(currentObj)) {
				vp.putVerifications(currentObj, currentVList);

				currentObj = attributes.getValue("object");
				currentVList = new ArrayList<IVerificationDelegate>();
			}
			boolean isExpectedFail = false;
			// Only the exact value "true" marks an expected failure.
			if (attributes.getValue("xfail") != null
					&& attributes.getValue("xfail").equals("true")) {
				isExpectedFail = true;
			}
			if (currentType == VPType.ScreenshotVP) {
				currentV = new ScreenshotVerificationDelegate(currentObj,
						isExpectedFail);
			} else if (currentType == VPType.ObjectPropertiesVP){
				currentV = new ObjectPropertyVerificationDelegate(vpVersion, currentObj, isExpectedFail);
			} else if (currentType == VPType.TableVP) {
                currentV = new TableVerificationDelegate(currentObj);
            }
            // let the delegate handle all its elements
			currentV.startElement(uri, localName, qName, attributes);
		} else {
			// Elements before the first Verification have no delegate and are dropped.
			if (currentV != null) {
				currentV.startElement(uri, localName, qName, attributes);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (qName.equals("VerificationPoint")) {
			contextStack.pop();
			// Flushes the last group; with no Verification at all, putVerifications is never
			// called.
			if (currentVList != null) {
				vp.putVerifications(currentObj, currentVList);
			}

		} else if (qName.equals("Description")) {
			contextStack.pop();
			vp.setDescription(textdata.toString());
			textdata = new StringBuilder();

		} else if (qName.equals("Verification")) {
			contextStack.pop();
			// let the delegate handle all its elements
			currentV.endElement(uri, localName, qName);
			// The delegate joins the list only after it has handled its own Verification end tag.
			currentVList.add(currentV);
			textdata = new StringBuilder();

		} else {
			if (currentV != null) {
				currentV.endElement(uri, localName, qName);
			}

		}
	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {

		// Nested elements are forwarded without being pushed here, so Verification stays on top
		// and all text inside it goes to the delegate. Text directly under VerificationPoint is
		// ignored.
		if (contextStack.peek() == Context.VerificationPoint) {
			// nothing to do
		} else if (contextStack.peek() == Context.Description) {
			textdata.append(new String(ch, start, len));
		} else {
			if (currentV != null) {
				currentV.characters(ch, start, len);
			}
		}

	}
}
