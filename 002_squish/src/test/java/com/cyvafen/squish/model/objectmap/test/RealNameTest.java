/*
 * JUnit 3 tests for converting between the brace-delimited multi-property real name text and lists
 * of properties built through ObjectMapFactory. Parse tests build the expected name from a
 * property list, then hand the text and that name to parseAndCheck, which parses and compares
 * them. ToString tests build a name from properties and compare its rendered text through
 * toStringAndCheck. Across these tests, a nested object value is held as its raw text including
 * braces and escapes, while a quoted value at the outer level is stored with its escapes removed.
 * Malformed input is expected to raise RealNameParsingException.
 */
package com.cyvafen.squish.model.objectmap.test;

import com.cyvafen.squish.internal.objectmap.RealName;
import com.cyvafen.squish.model.objectmap.IRealName;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.objectmap.IRealNameProperty.ComparisonType;
import com.cyvafen.squish.model.objectmap.ObjectMapFactory;
import com.cyvafen.squish.model.objectmap.RealNameParsingException;

import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

public class RealNameTest extends TestCase {

	private void parseAndCheck(String rn, IRealName expected) {
		// Starts as null only so the compiler accepts its use after the try block; fail throws, so
		// the asserts below never run with a null name.
		IRealName name = null;

		try {
			name = ObjectMapFactory.createRealNameFromMultiPropertyString(rn);
		} catch (RealNameParsingException rpe) {
			rpe.printStackTrace();
			fail("Could not parse realname");
		}

		// Comparing the property counts first gives a readable count mismatch before the equality
		// check.
		assertEquals(expected.getNumProperties(), name.getNumProperties());
		// The parsed result must report itself as multi-property, not merely hold the same
		// properties.
		assertTrue(name.isMultiProperty());
		assertTrue(name.equals(expected));
	}

	/**
	 * Simple parsing test with two string properties
	 */
	public void testParseStringSimpleString() {
		// The expected strings in these tests list properties in the same order they are added
		// here.
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Equals, "bar"));

		parseAndCheck("{name='foo' type='bar'}", ObjectMapFactory.createRealName(props));
	}

	/**
	 * Simple parsing test with two string properties and one object property
	 */
	public void testParseStringSimpleObject() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Equals, "bar"));

		// A nested object is stored with Equals and its whole braced text as the value, with no
		// surrounding apostrophes.
		props.add(ObjectMapFactory.createRealNameProperty(
				"window", ComparisonType.Equals, "{name='window' type='window'}"));

		parseAndCheck("{name='foo' type='bar' window={name='window' type='window'}}",
				ObjectMapFactory.createRealName(props));
	}

	/**
	 * Test parsing of brace within a single string property
	 */
	public void testParseLiteralOpeningBraceSimple() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "w{indow"));

		// Inside apostrophes an opening brace is ordinary text and must not start a nested name.
		parseAndCheck("{name='w{indow'}", ObjectMapFactory.createRealName(props));
	}

	/**
	 * Test parsing of brace within a single string property within a sub real
	 * name
	 */
	public void testParseLiteralOpeningBrace() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"container", ComparisonType.Equals, "{text='Foo{Bar' type='Window'}"));

		// The brace sits inside a quoted value of a nested name, so it must not count toward the
		// nesting depth that decides where the container value ends.
		parseAndCheck("{container={text='Foo{Bar' type='Window'}}",
				ObjectMapFactory.createRealName(props));
	}

	/**
	 * Simple test parsing a literal brace where the brace is part of a string
	 * property
	 */
	public void testParseLiteralClosingBrace() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "}window"));

		// A closing brace inside apostrophes must not end the name early.
		parseAndCheck("{name='}window'}", ObjectMapFactory.createRealName(props));
	}

	/**
	 * Parsing test with properties (properties are two strings and one object)
	 * where one of the strings in the object contains a literal brace.
	 */
	public void testParseStringEscapedBrace() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Equals, "bar"));

		// The quoted value holding the brace must not close the nested object before its type
		// property.
		props.add(ObjectMapFactory.createRealNameProperty(
				"window", ComparisonType.Equals, "{name='}window' type='window'}"));

		parseAndCheck("{name='foo' type='bar' window={name='}window' type='window'}}",
				ObjectMapFactory.createRealName(props));
	}

	public void testParseStringEscapedEscapeChar() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Equals, "bar"));

		// The Java literal holds two backslashes before the brace; inside a nested value they are
		// kept as written, not unescaped.
		props.add(ObjectMapFactory.createRealNameProperty(
				"window", ComparisonType.Equals, "{name='\\\\}window' type='window'}"));

		parseAndCheck("{name='foo' type='bar' window={name='\\\\}window' type='window'}}",
				ObjectMapFactory.createRealName(props));
	}

	/**
	 * Simple parsing test with string property using wildcards
	 */
	public void testParseStringWildcard() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Wildcard, "bar"));

		// The ?= operator before the quoted value selects the Wildcard comparison.
		parseAndCheck("{name='foo' type?='bar'}", ObjectMapFactory.createRealName(props));
	}

	/**
	 * Simple parsing test with string property that contains an escaped
	 * apostrophe
	 */
	public void testParseStringEscapedApostrophe() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		// The stored value has a bare apostrophe, while the text below writes it as
		// backslash-apostrophe, so parsing must remove the escape. The ~= operator selects RegEx.
		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.RegEx, "b'ar"));

		parseAndCheck("{name='foo' type~='b\\'ar'}", ObjectMapFactory.createRealName(props));
	}

	/**
	 * Simple parsing test with string property using regular expressions
	 */
	public void testParseStringRegEx() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.RegEx, "bar"));

		parseAndCheck("{name='foo' type~='bar'}", ObjectMapFactory.createRealName(props));
	}

	/**
	 * Simple parsing test with string property containing a tab character
	 */
	public void testParseTab() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "Hello\tWorld!"));

		// The Java \t is a real tab character, so raw control characters inside quotes pass
		// through unchanged.
		parseAndCheck("{text='Hello\tWorld!'}", ObjectMapFactory.createRealName(props));
	}
	
	public void testParseNewline() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "Hello\nWorld!"));

		// A raw line feed inside quotes is kept as part of the value.
		parseAndCheck("{text='Hello\nWorld!'}", ObjectMapFactory.createRealName(props));
		
		// A fresh list is needed so the second check expects exactly one property.
		props = new LinkedList<IRealNameProperty>();
		
		props.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "Hello\r\nWorld!"));

		// Carriage return followed by line feed is also kept as is.
		parseAndCheck("{text='Hello\r\nWorld!'}", ObjectMapFactory.createRealName(props));
	}

	/**
	 * Builds the name from the given properties and compares its toString with the expected text
	 * exactly.
	 */
	private void toStringAndCheck(List<IRealNameProperty> rn, String expected) {
		assertEquals(expected, ObjectMapFactory.createRealName(rn).toString());
	}

	/**
	 * Simple toString test with two string properties
	 */
	public void testToStringSimpleString() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();
		
		props.add(ObjectMapFactory.createRealNameProperty(
				"name",
				ComparisonType.Equals,
				"foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type",
				ComparisonType.Equals,
				"bar"));

		toStringAndCheck(props, "{name='foo' type='bar'}");
	}

	/**
	 * Simple toString test with string property and regular expressions
	 */
	public void testToStringRegEx() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.RegEx, "bar"));

		// A RegEx property is written with ~= between the name and the quoted value.
		toStringAndCheck(props, "{name='foo' type~='bar'}");
	}

	/**
	 * Simple toString test with string property and wildcards
	 */
	public void testToStringWildCard() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Wildcard, "bar"));

		// A Wildcard property is written with ?=.
		toStringAndCheck(props, "{name='foo' type?='bar'}");
	}

	/**
	 * Simple toString test with two string properties and one object property
	 */
	public void testToStringObject() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Equals, "bar"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"window", ComparisonType.Equals, "{name='window' type='window'}"));

		// A nested object value is written without apostrophes, so it reads back as an object.
		toStringAndCheck(props, "{name='foo' type='bar' window={name='window' type='window'}}");
	}

	/**
	 * Simple toString test with string property that contains an escaped
	 * apostrophe
	 */
	public void testToStringEscapedApostroph() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Equals, "b'ar"));

		// Rendering adds a backslash before an apostrophe in the value, the inverse of the
		// unescaping seen in the parse tests.
		toStringAndCheck(props, "{name='foo' type='b\\'ar'}");
	}

	/**
	 * Test toString output of a literal brace within a single string property
	 */
	public void testToStringLiteralBrace() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "}window"));

		// A brace inside a quoted value is written without an escape.
		toStringAndCheck(props, "{name='}window'}");
	}

	/**
	 * Test toString with escaped braces
	 */
	public void testToStringEscapedBrace() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"name", ComparisonType.Equals, "foo"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"type", ComparisonType.Equals, "bar"));

		props.add(ObjectMapFactory.createRealNameProperty(
				"window", ComparisonType.Equals, "{name='\\\\}window' type='window'}"));

		// The nested value's text, including its doubled backslash, is written back verbatim.
		toStringAndCheck(props, "{name='foo' type='bar' window={name='\\\\}window' type='window'}}");
	}
	
	/**
	 * Test toString with Tab
	 */
	public void testToStringTab() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "Hello\tWorld!"));

		// A tab is written as the raw character, not as an escape sequence.
		toStringAndCheck(props, "{text='Hello\tWorld!'}");
	}
	
	/**
	 * Test toString if item contains a newline character
	 */
	public void testToStringNewline() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "Hello\nWorld!"));

		// Newlines likewise appear raw in the output.
		toStringAndCheck(props, "{text='Hello\nWorld!'}");
		
		props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "Hello\r\nWorld!"));
		
		toStringAndCheck(props, "{text='Hello\r\nWorld!'}");
	}
	
	public void testApostropeInPropertyInContainerParse() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"container", ComparisonType.Equals, "{text='a\\'b'}"));
		
		// At the nested level the backslash before the apostrophe stays in the stored value.
		parseAndCheck("{container={text='a\\'b'}}", ObjectMapFactory.createRealName(props));
		
		List<IRealNameProperty> props2 = new LinkedList<IRealNameProperty>();

		props2.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "a'b"));
		
		// At the outer level the same quoted text unescapes to a bare apostrophe.
		parseAndCheck("{text='a\\'b'}", ObjectMapFactory.createRealName(props2));
	}
	
	public void testApostropeInPropertyInContainerAssemble() {
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();

		props.add(ObjectMapFactory.createRealNameProperty(
				"text", ComparisonType.Equals, "a'b"));
		
		// Assembling reverses the outer-level case: the bare apostrophe gains a backslash.
		toStringAndCheck(props, "{text='a\\'b'}");
		
		List<IRealNameProperty> props2 = new LinkedList<IRealNameProperty>();

		props2.add(ObjectMapFactory.createRealNameProperty(
				"container", ComparisonType.Equals, "{text='a\\'b'}"));
		
		// The nested value already holds its escape and is emitted unchanged, with no second
		// escaping.
		toStringAndCheck(props2, "{container={text='a\\'b'}}");
	}
	
	public void testWindowsPath() throws RealNameParsingException {
		// The result is discarded; this call only has to finish without throwing, which the throws
		// clause would turn into a test error.
		ObjectMapFactory.createRealNameFromString("{window={windowTitle='C:\\\\foo'}}");
		
		List<IRealNameProperty> props = new LinkedList<IRealNameProperty>();
		// Nested, the doubled backslash of the quoted path is kept verbatim.
		props.add(ObjectMapFactory.createRealNameProperty(
				"window", ComparisonType.Equals, "{windowTitle='C:\\\\foo'}"));
		
		parseAndCheck("{window={windowTitle='C:\\\\foo'}}", ObjectMapFactory.createRealName(props));
		
		List<IRealNameProperty> props2 = new LinkedList<IRealNameProperty>();
		props2.add(ObjectMapFactory.createRealNameProperty(
				"windowTitle", ComparisonType.Equals, "C:\\foo"));
		
		// At the outer level the Java literal holds two backslashes, which parse to the single
		// backslash in C:\foo held by props2.
		parseAndCheck("{windowTitle='C:\\\\foo'}", ObjectMapFactory.createRealName(props2));
	}

	public void testParseError() {
		// Each block below expects RealNameParsingException. assertFalse with true always fails,
		// so it is reached only if parsing succeeds, and the assertTrue in the catch does nothing
		// but mark the expected path.
		try {
			// Text after the final closing brace must be rejected rather than ignored.
			ObjectMapFactory.createRealNameFromMultiPropertyString(
					"{container={text='a\\'b'}}.item_name");
			assertFalse("Parsing should not have succeeded for legacy item name", true);
		} catch (RealNameParsingException re) {
			assertTrue("Parsing for legacy item name failed", true);
		}

		try {
			// The escaped backslash leaves the brace after it inside quotes, so three braces open
			// but only two close.
			ObjectMapFactory.createRealNameFromMultiPropertyString(
					"{container={container={text='a\\\\}b'}}");
			assertFalse("Parsing should not have succeeded for name with missing closing brace", true);
		} catch (RealNameParsingException re) {
			assertTrue("Parsing for name with missing closing brace failed", true);
		}

		try {
			// The backslash escapes the closing brace, and the apostrophe is never closed.
			ObjectMapFactory.createRealNameFromMultiPropertyString("{text='\\}");
			assertFalse("Parsing should not have succeeded for name with missing apostrophe", true);
		} catch (RealNameParsingException re) {
			assertTrue("Parsing for name with missing apostrophe failed", true);
		}

		try {
			// The input ends right after a backslash, so there is no character for it to escape.
			ObjectMapFactory.createRealNameFromMultiPropertyString("{text='\\");
			assertFalse("Parsing should not have succeeded for name ending in backslash", true);
		} catch (RealNameParsingException re) {
			assertTrue("Parsing for name ending in backslash failed", true);
		}
	}

	/**
	 * Goes straight to the internal RealName parser and needs parse followed by toString to give
	 * back exactly the input text.
	 */
	public void testToStringWithMultipropertyNameAsPropertyValue() throws Exception {
		String mpName = "{container={a='b'}}";
		assertEquals(mpName, RealName.parseMultiPropertyName(mpName).toString());
	}

	public void testToStringWithFakeMultipropertyNameAsPropertyValue() throws Exception {
		// The caption value only looks like a name; its apostrophes are escaped, so it stays one
		// quoted string, and toString must escape them again in the same way.
		String mpName = "{caption='{a=\\'b\\'}'}";
		assertEquals(mpName, RealName.parseMultiPropertyName(mpName).toString());
	}
}
