/*
 * Gathers one object-property verification from the Verification element that
 * VerificationPointParser forwards, along with that element's children. The Verification
 * attributes give the value type, property name and type. The expected value is the element's own
 * text in version 1, and from version 2 on it is the base64-decoded UTF-8 text of a
 * base64EncodedValue child. A context stack records which of the two elements is innermost, and
 * characters and endElement read its top together with vpVersion.
 */
package com.cyvafen.squish.internal.verificationpoint.parser;

import com.cyvafen.squish.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ObjectPropertyVerificationDelegate extends DefaultHandler
		implements
			IVerificationDelegate {

	/**
	 * Only the two elements that matter for the value are pushed; any other child leaves the top
	 * unchanged.
	 */
	private enum Context {
		Verification, Base64Enc
	}

	private Stack<Context> contextStack = new Stack<Context>();

	private StringBuilder charBuffer;

	private String objectName;

	private String valueType;

	private String propertyName;

	private String type;

	private String expectedValue;

	private boolean isExpectedFailure;
	
	/**
	 * Fixed at construction: 1 means the value is plain Verification text, and anything above 1
	 * means it comes from base64EncodedValue.
	 */
	private final int vpVersion;

	public ObjectPropertyVerificationDelegate(int version, String objName, boolean xfail) {
		vpVersion = version;
		init(objName, xfail);
	}

	private void init(String objName, boolean xfail) {
		this.objectName = objName;
		this.setExpectedFailure(xfail);
	}

	public String getObjectName() {
		return this.objectName;
	}

	public String getValueType() {
		return valueType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getType() {
		return type;
	}

	private void setExpectedValue(String expectedV) {
		this.expectedValue = expectedV;
	}

	public String getExpectedValue() {
		return expectedValue;
	}

	private void setExpectedFailure(boolean b) {
		this.isExpectedFailure = b;
	}

	public boolean isExpectedFailure() {
		return isExpectedFailure;
	}

	/**
	 * Each start resets charBuffer, so only text after the most recent Verification or (from
	 * version 2 on) base64EncodedValue start is kept.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		if (qName.equals("Verification")) {
			contextStack.push(Context.Verification);
			valueType = atts.getValue("valueType");
			propertyName = atts.getValue("property");
			type = atts.getValue("type");
			charBuffer = new StringBuilder();
		} else if (qName.equals("base64EncodedValue")) {
			contextStack.push(Context.Base64Enc);
			if (vpVersion > 1) {
				charBuffer = new StringBuilder();
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text is gathered only from the element this version reads, so version 1 skips
		// base64EncodedValue content and later versions skip the Verification's own text.
		if (contextStack.peek() == Context.Verification && vpVersion == 1) {
			charBuffer.append(new String(ch, start, length));
		} else if (contextStack.peek() == Context.Base64Enc && vpVersion > 1) {
			charBuffer.append(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (contextStack.peek() == Context.Verification && vpVersion == 1) {
			setExpectedValue(charBuffer.toString());
			contextStack.pop();
		} else if (qName.equals("base64EncodedValue")) {
			contextStack.pop();
			if (vpVersion == 1) {
				return; // version 1 keeps the element text as the value
			}
			try {
				// For example, collected text "YWJj" decodes to the bytes of "abc" and becomes
				// that expected value.
				setExpectedValue(new String(Base64.decode(charBuffer.toString()), "UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				throw new SAXException("Cannot convert base64 encoded property value", uee);
			}
		}

	}

}
