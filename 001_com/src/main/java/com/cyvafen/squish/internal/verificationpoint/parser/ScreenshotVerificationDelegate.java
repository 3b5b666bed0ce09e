/*
 * Gathers a screenshot verification from the element VerificationPointParser forwards and from its
 * children. The first start event sets the image format and grab options, and the trimmed text of
 * that element becomes the stored screenshot string when Verification ends. Rect elements directly
 * under Mask add mask rectangles. An Algorithm element builds one Algorithm, and each Parameter is
 * added to it at its end tag with its trimmed text as the value. A context stack decides which
 * buffer character data goes to.
 */
package com.cyvafen.squish.internal.verificationpoint.parser;

import com.cyvafen.squish.model.spy.Algorithm;
import com.cyvafen.squish.model.spy.MaskRectangle;
import com.cyvafen.squish.model.spy.Parameter;
import com.cyvafen.squish.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScreenshotVerificationDelegate extends DefaultHandler implements
		IVerificationDelegate {

	private enum Context {
		Verification, ScreenshotMask, Algorithm, Parameter
	};

	private Stack<Context> contextStack = new Stack<Context>();

	/**
	 * Holds the trimmed text chunks of the Verification element; it is created at the first start
	 * event.
	 */
	private StringBuilder screenshotCharBuffer;

	private StringBuilder currentParameterValueBuffer;

	private String objectName;

	private boolean isExpectedFailure;

	private List<MaskRectangle> maskRectangles = new LinkedList<MaskRectangle>();

	private String screenshot;

	private String screenshotFormat;

	/**
	 * Set when an Algorithm element starts; a later Algorithm replaces it.
	 */
	private Algorithm algorithm = null;
	
	private Parameter currentParameter;

	private int grabOptions = 0;

	public ScreenshotVerificationDelegate(String objName, boolean xfail) {
		init(objName);
		this.setExpectedFailure(xfail);
	}

	private void init(String objName) {
		this.objectName = objName;
	}

	@Override
	public String getObjectName() {
		return this.objectName;
	}

	private void setExpectedFailure(boolean b) {
		this.isExpectedFailure = b;
	}

	@Override
	public boolean isExpectedFailure() {
		return isExpectedFailure;
	}

	private void addMaskRectangle(MaskRectangle maskRect) {
		this.maskRectangles.add(maskRect);
	}

	public List<MaskRectangle> getMask() {
		return maskRectangles;
	}

	private void setScreenshot(String scrs) {
		screenshot = scrs;
	}

	private void setScreenshotFormat(String format) {
		screenshotFormat = format;
	}

	/**
	 * Call only after Verification has ended: screenshot is null before that, and getBytes would
	 * throw NullPointerException.
	 */
	public InputStream getScreenshotStream() {
		return new Base64.InputStream(new ByteArrayInputStream(
				screenshot.getBytes()), 0);
	}

	public String getScreenshot() {
		return this.screenshot;
	}

	public String getScreenshotFormat() {
		return screenshotFormat;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	/**
	 * The grab options of the Verification element's options attribute (written from version 4
	 * on); 0 when absent.
	 */
	public int getGrabOptions() {
		return grabOptions;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The first element seen is taken as the Verification element because the stack is empty,
		// whatever its qName is.
		if (contextStack.isEmpty()) {
			contextStack.push(Context.Verification);
			// A missing type defaults to XPM, and only XPM and PNG are accepted, so type="JPG"
			// raises a SAXException with the formatted message.
			if (attributes.getValue("type") == null) {
				setScreenshotFormat("XPM");
			} else {
				String type = attributes.getValue("type");
				if (!type.equals("XPM") && !type.equals("PNG")) {
					throw new SAXException(String.format(
							Messages.getString("VerificationPointParser.unexpectedVPType"), type));
				} else {
					setScreenshotFormat(type);
				}
			}
			if (attributes.getValue("options") != null) {
				// The value is parsed as a decimal int, so options="3" gives 3 and a non-numeric
				// value throws NumberFormatException.
				grabOptions = Integer.parseInt(attributes.getValue("options"));
			}
			screenshotCharBuffer = new StringBuilder();

		} else if (qName.equals("Mask")) {
			contextStack.push(Context.ScreenshotMask);

		} else if (qName.equals("Rect")
				&& contextStack.peek() == Context.ScreenshotMask) {
			addMaskRectangle(new MaskRectangle(attributes.getValue("x"),
					attributes.getValue("y"), attributes.getValue("width"),
					attributes.getValue("height"), attributes.getValue("type")));

		} else if (qName.equals("Algorithm")) {
			contextStack.push(Context.Algorithm);
			algorithm = new Algorithm(attributes.getValue("name"),
					attributes.getValue("description"));
		} else if (qName.equals("Parameter")) {
			contextStack.push(Context.Parameter);
			currentParameter = new Parameter(attributes.getValue("name"), attributes.getValue("description"));
			currentParameterValueBuffer = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (contextStack.peek() == Context.Verification) {
			// Each chunk is trimmed on its own, so whitespace at chunk edges, such as line breaks
			// between lines of encoded text, is dropped: the chunks "ab " and " cd" give "abcd".
			screenshotCharBuffer.append(new String(ch, start, length).trim());
		} else if (contextStack.peek() == Context.Parameter) {
			currentParameterValueBuffer.append(new String(ch, start, length)
					.trim());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("Verification")) {
			setScreenshot(screenshotCharBuffer.toString());
			contextStack.pop();
		} else if (qName.equals("Mask")) {
			contextStack.pop();
		} else if (qName.equals("Algorithm")) {
			contextStack.pop();
		} else if (qName.equals("Parameter")) {
			currentParameter.setValue(currentParameterValueBuffer.toString());
			algorithm.addParameter(currentParameter);
			currentParameter = null;
			contextStack.pop();
		}
	}

}
