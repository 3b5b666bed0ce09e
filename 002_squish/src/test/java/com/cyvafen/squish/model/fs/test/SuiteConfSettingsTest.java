/*
 * JUnit 4 tests that pin down how SuiteConfSettings behaves. They cover setting, getting and
 * unsetting entries, key validation, parsing KEY=VALUE text through read, sorted output from
 * write, quoted space-separated list entries, and $(name) expansion in evaluate. setUp creates a
 * fresh empty instance before each test and stores it in emptySettings, so tests can change it
 * freely. The helpers settingsFromString and performValidInputTests parse a string and check that
 * each expected key is present with its value.
 */
package com.cyvafen.squish.model.fs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvafen.squish.internal.suitesettings.SuiteConfSettings;
import com.cyvafen.squish.model.suitesettings.InvalidKeyException;
import com.cyvafen.squish.model.suitesettings.ParsingException;
import com.cyvafen.squish.util.NoSuchKeyException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SuiteConfSettingsTest {
	/**
	 * Reassigned by setUp before each test, so no entries carry over between tests.
	 */
	private SuiteConfSettings emptySettings;

	@Test
	public void testEmptySettings() {
		// hasEntry is expected to return false for the empty key as well as for ordinary names.
		assertTrue(!emptySettings.hasEntry(""));
		assertTrue(!emptySettings.hasEntry("foo"));
		assertTrue(!emptySettings.hasEntry("bar"));

		SuiteConfSettings t = new SuiteConfSettings();
		// Two separately created empty instances must compare equal, so equals compares content
		// rather than identity.
		assertEquals(emptySettings, t);
	}

	@Test
	public void testHasAndSetEntry() throws Exception {
		assertTrue(!emptySettings.hasEntry("Some Key"));
		emptySettings.setEntry("Some Key", "Some Value");
		assertTrue(emptySettings.hasEntry("Some Key"));
	}

	/**
	 * A missing key is reported by NoSuchKeyException rather than by a null return.
	 */
	@Test(expected = NoSuchKeyException.class)
	public void testGetEntryFromEmptySettingsFails() throws NoSuchKeyException {
		emptySettings.getEntry("Foobar");
	}

	@Test
	public void testSetAndGetEntry() throws Exception {
		emptySettings.setEntry("Foobar", "yoyodyne");
		assertEquals("yoyodyne", emptySettings.getEntry("Foobar"));
	}

	/**
	 * The method declares no checked exceptions, so both setEntry and InvalidKeyException must be
	 * unchecked; a key containing '=' is expected to be rejected when it is set.
	 */
	@Test(expected = InvalidKeyException.class)
	public void testSetInvalidEntry() {
		emptySettings.setEntry("x=y", "v");
	}

	@Test(expected = NoSuchKeyException.class)
	public void testUnsettingEntry() throws NoSuchKeyException {
		emptySettings.setEntry("Foo", "Bar");
		assertEquals("Bar", emptySettings.getEntry("Foo"));
		emptySettings.unsetEntry("Foo");
		// After unsetEntry the key must be gone, so this call has to throw for the test to pass.
		emptySettings.getEntry("Foo");
	}

	private SuiteConfSettings settingsFromString(String input) throws IOException, ParsingException {
		SuiteConfSettings settings = new SuiteConfSettings();
		settings.read(new StringReader(input));
		return settings;
	}

	/**
	 * Checks only that each expected key exists and maps to the given value. Extra parsed keys do
	 * not fail the test, and an empty map checks only that parsing does not throw.
	 */
	private void performValidInputTests(String input, Map<String,String> expectedEntries) throws NoSuchKeyException, IOException, ParsingException {
		SuiteConfSettings settings = settingsFromString(input);
		for (Map.Entry<String,String> e : expectedEntries.entrySet()) {
			assertTrue(settings.hasEntry(e.getKey()));
			assertEquals(e.getValue(), settings.getEntry(e.getKey()));
		}
	}

	@Test
	public void testParseEmptyInput() throws Exception {
		// Empty input must parse without error and leaves nothing to check.
		String input = "";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseSimpleInputEOI() throws Exception {
		String input = "Sun=Yellow";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("Sun", "Yellow");
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseSimpleInputNL() throws Exception {
		String input = "Sun=Yellow\n";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("Sun", "Yellow");
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseComplexInputEOI() throws Exception {
		String input = "Sun=Yellow\nWater=Blue\nGrass=Green";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("Sun", "Yellow");
		entries.put("Water", "Blue");
		entries.put("Grass", "Green");
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseComplexInputNL() throws Exception {
		String input = "Sun=Yellow\nWater=Blue\nGrass=Green\n";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("Sun", "Yellow");
		entries.put("Water", "Blue");
		entries.put("Grass", "Green");
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseInputWithWhitespace() throws Exception {
		// Whitespace around keys and values is trimmed, including the trailing spaces after Green.
		String input = "    Sun  = Yellow\n Water   = Blue\n        Grass=  Green   \n";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("Sun", "Yellow");
		entries.put("Water", "Blue");
		entries.put("Grass", "Green");
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseSpecialCharacters() throws Exception {
		// Only the first '=' separates key from value; later ones and inner spaces stay in the
		// value, as in "4*4 = 16".
		String input = "Equation1 = 1+2=3\nEquation2 = 4*4 = 16";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("Equation1", "1+2=3");
		entries.put("Equation2", "4*4 = 16");
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseEmptyValuesEOI() throws Exception {
		// A key with nothing after '=' is valid and stores the empty string.
		String input = "EmptyString=";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("EmptyString", "");
		performValidInputTests(input, entries);
	}

	@Test
	public void testParseEmptyValuesNL() throws Exception {
		String input = "EmptyString=\n";
		TreeMap<String,String> entries = new TreeMap<String,String>();
		entries.put("EmptyString", "");
		performValidInputTests(input, entries);
	}

	@Test
	public void testWriteEmptySettings() throws IOException {
		StringWriter writer = new StringWriter();
		emptySettings.write(writer);
		// Writing an empty settings object produces no output at all, not even a newline.
		assertEquals(0, writer.toString().length());
	}

	@Test
	public void testWriteSimpleSettings() throws Exception {
		StringWriter writer = new StringWriter();
		emptySettings.setEntry("Sun", "Yellow");
		emptySettings.setEntry("Water", "Blue");
		emptySettings.setEntry("Grass", "Green");
		emptySettings.write(writer);
		// Entries come out sorted by key (Grass, Sun, Water), each ending in '\n', whatever the
		// insertion order.
		assertEquals("Grass=Green\nSun=Yellow\nWater=Blue\n", writer.toString());
	}

	@Test
	public void testParseInvalidData() {
		String[] invalidInputs = new String[2];
		invalidInputs[0] = new String("Foo"); // key without value

		// Any Exception from read counts as a pass. fail throws AssertionError, which is an Error
		// and not an Exception, so the catch block does not swallow it.
		for (String input : invalidInputs) {
			SuiteConfSettings settings = new SuiteConfSettings();
			try {
				settings.read(new StringReader(input));
				fail("Settings.parse should yield an exception for invalid input '" + input + "'");
			} catch (Exception e) {
				//pass
			}
		}
	}

	@Test
	public void testCommentAfterValue() throws Exception {
		// '#' starts a comment even right after a value, so "That#foobar" reads as That.
		String settingsData = "This=That#foobar";
		AbstractMap<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("This", "That");
		performValidInputTests(settingsData, expectedEntries);
	}
	
	@Test
	public void testCommentWithSpaceAfterValue() throws Exception {
		// The space before '#' is trimmed from the value as well.
		String settingsData = "This=That #foobar";
		AbstractMap<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("This", "That");
		performValidInputTests(settingsData, expectedEntries);
	}
	
	/**
	 * This and the next four tests expect that leading whitespace, blank lines and comment lines
	 * before the first entry are skipped.
	 */
	@Test
	public void testFileStartsWithWhitespace() throws Exception {
		String settingsData = "  This=That";
		AbstractMap<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("This", "That");
		performValidInputTests(settingsData, expectedEntries);
	}

	@Test
	public void testFileStartsWithWhitespaceLine() throws Exception {
		String settingsData = "  \nThis=That";
		AbstractMap<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("This", "That");
		performValidInputTests(settingsData, expectedEntries);
	}
	
	@Test
	public void testFileStartsWithComment() throws Exception {
		String settingsData = "#todo\nThis=That";
		AbstractMap<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("This", "That");
		performValidInputTests(settingsData, expectedEntries);
	}
	
	@Test
	public void testFileStartsWithEmptyLineAndComment() throws Exception {
		String settingsData = "\n  #todo\nThis=That";
		AbstractMap<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("This", "That");
		performValidInputTests(settingsData, expectedEntries);
	}
	
	@Test
	public void testFileStartsWithEmptyLine() throws Exception {
		String settingsData = "\nThis=That";
		AbstractMap<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("This", "That");
		performValidInputTests(settingsData, expectedEntries);		
	}
	
	@Test
	public void testClear() throws Exception {
		emptySettings.setEntry("someKey", "someValue");
		assertTrue(emptySettings.hasEntry("someKey"));
		// After clear, previously set keys are no longer reported by hasEntry.
		emptySettings.clear();
		assertFalse(emptySettings.hasEntry("someKey"));
	}
	
	@Test
	public void testEnvvarsEvaluation() {
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("foo", "BAR");

		Map<String, String> toTest = new HashMap<String, String>();
		toTest.put("foo$(foo)foo", "fooBARfoo");
		for (Map.Entry<String, String> entry : toTest.entrySet()) {
			assertEquals(entry.getValue(), SuiteConfSettings.evaluate(entry.getKey(), environment));
		}

		// Text not of the form $(name) with a known name stays verbatim: a $ without parentheses,
		// a trailing $, an unclosed $(, the unknown name abc, and an empty $().
		assertEquals("abc def$ghj", SuiteConfSettings.evaluate("abc def$ghj", environment));
		assertEquals("abc def$", SuiteConfSettings.evaluate("abc def$", environment));
		assertEquals("abc def$(abc", SuiteConfSettings.evaluate("abc def$(abc", environment));
		assertEquals("abc def$(abc)", SuiteConfSettings.evaluate("abc def$(abc)", environment));
		assertEquals("abc def$abc)", SuiteConfSettings.evaluate("abc def$abc)", environment));
		assertEquals("abc def$()", SuiteConfSettings.evaluate("abc def$()", environment));
	}
	
	@Test
	public void testEndsWithWindowsLineEndings() throws Exception {
		// CRLF line endings and a trailing blank CRLF line must not leave a '\r' in the value.
		String settingsFile = "WRAPPERS=Java\r\n\r\n";
		Map<String, String> expectedEntries = new HashMap<String, String>();
		expectedEntries.put("WRAPPERS", "Java");
		performValidInputTests(settingsFile, expectedEntries);
	}

	@Before
	public void setUp() {
		emptySettings = new SuiteConfSettings();
	}

	@After
	public void tearDown() {
	}

	@Test
	public void testSetListEntry() throws Exception {
		List<String> values = new LinkedList<String>();
		values.add("value1");
		values.add("value2");
		values.add("value3");

		// A list stored with setListEntry reads back as an equal list through getListEntry.
		emptySettings.setListEntry("some key", values);
		List<String> readValues = emptySettings.getListEntry("some key");
		assertEquals(values, readValues);
	}

	@Test
	public void testSetListEntryNasty() throws Exception {
		List<String> values = new LinkedList<String>();
		values.add("val ue1");
		values.add("val u e2");
		values.add("The \"secret\" entry");
		values.add("");

		List<String> expectedValues = new LinkedList<String>();
		expectedValues.add("val ue1");
		expectedValues.add("val u e2");
		expectedValues.add("The \"secret\" entry");

		emptySettings.setListEntry("some key", values);
		List<String> readValues = emptySettings.getListEntry("some key");
		assertEquals(expectedValues, readValues);
	}

	@Test
	public void testSetListEntryEmpty() throws Exception {
		List<String> values = new LinkedList<String>();
		emptySettings.setListEntry("some key", values);
		List<String> readValues = emptySettings.getListEntry("some key");
		assertEquals(values, readValues);
	}

	@Test
	public void testParseEmptyListEntry() throws Exception {
		List<String> emptyList = new LinkedList<String>();
		SuiteConfSettings settings;

		settings = settingsFromString("EmptyList=");
		assertEquals(emptyList, settings.getListEntry("EmptyList"));

		settings = settingsFromString("EmptyList=\n");
		assertEquals(emptyList, settings.getListEntry("EmptyList"));
	}

	@Test
	public void testParseSimpleListEntries() throws Exception {
		// Unquoted values split on spaces into items, and a single word gives a one-item list.
		SuiteConfSettings settings = settingsFromString("PlayerNames=Jonas\nColors=Red Green Blue");
		List<String> namesList = new LinkedList<String>();
		namesList.add("Jonas");
		List<String> colorsList = new LinkedList<String>();
		colorsList.add("Red");
		colorsList.add("Green");
		colorsList.add("Blue");

		assertEquals(namesList, settings.getListEntry("PlayerNames"));
		assertEquals(colorsList, settings.getListEntry("Colors"));
	}

	@Test
	public void testParseListsWithEmptyString() throws Exception {
		List<String> l0 = new LinkedList<String>();
		l0.add("");
		l0.add("Foo");
		l0.add("Bar");

		List<String> l1 = new LinkedList<String>();
		l1.add("Foo");
		l1.add("");
		l1.add("Bar");

		List<String> l2 = new LinkedList<String>();
		l2.add("Foo");
		l2.add("Bar");
		l2.add("");

		// In parsed text a "" token yields an empty item at the start, in the middle or at the end
		// of the list.
		SuiteConfSettings settings = settingsFromString("L0=\"\" Foo Bar\nL1=Foo \"\" Bar\nL2=Foo Bar \"\"");
		assertEquals(l0, settings.getListEntry("L0"));
		assertEquals(l1, settings.getListEntry("L1"));
		assertEquals(l2, settings.getListEntry("L2"));
	}

	/**
	 * Parses settingsString and compares the list under key l with items, in order.
	 */
	private void performListTest(String settingsString, String ... items) throws Exception {
		List<String> l = new LinkedList<String>();
		for (String s : items)
			l.add(s);
		assertEquals(l, settingsFromString(settingsString).getListEntry("l"));
	}

	@Test
	public void testParseListsWithSpecialChars() throws Exception {
		// Double quotes group words into one item, and a doubled quote inside a token or a quoted
		// string stands for one literal quote. For example, Quotation""Mark1 gives
		// Quotation"Mark1, and four quotes in front of text give two quotes and then the text.
		performListTest("l=\"Text with spaces\"", "Text with spaces");
		performListTest("l=Quotation\"\"Mark1", "Quotation\"Mark1");
		performListTest("l=\"Quotation\"\"Mark2\"", "Quotation\"Mark2");
		performListTest("l=\"\"\"\"StartsWithTwoQuotes", "\"\"StartsWithTwoQuotes");
		performListTest("l=\"\"\"\"\"StartsWithTwoQuotes\"", "\"\"StartsWithTwoQuotes");
		performListTest("l=EndsWithTwoQuotes\"\"\"\"", "EndsWithTwoQuotes\"\"");
		performListTest("l=\"EndsWithTwoQuotes\"\"\"\"\"", "EndsWithTwoQuotes\"\"");
	}

	@Test
	public void testAUTAndArgsList() throws Exception {
		List<String> l = new LinkedList<String>();
		l.add("gsedit.exe - Copy");
		l.add("argument1");
		l.add("argument2");

		// A quoted program path that contains spaces stays one item, followed by its separate
		// arguments.
		SuiteConfSettings settings = settingsFromString("AUT=\"gsedit.exe - Copy\" argument1 argument2");
		assertEquals(l, settings.getListEntry("AUT"));
	}

	@Test
	public void testSuiteConfSettingsObjectsDontEqualObjects() {
		// equals must return false, not throw, when given an object of an unrelated type.
		assertFalse(new SuiteConfSettings().equals(new Object()));
	}
}
