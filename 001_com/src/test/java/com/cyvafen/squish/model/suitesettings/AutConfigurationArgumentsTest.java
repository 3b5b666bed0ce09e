/*
 * Checks that a new AUT or main class rewrites only the leading word of the stored entry: a name
 * with a space is quoted, and the earlier arguments, including an unexpanded $(NO_SUCH_VAR), stay
 * as they were.
 */
package com.cyvafen.squish.model.suitesettings;

import static org.junit.Assert.assertEquals;

import com.cyvafen.squish.internal.suitesettings.SuiteConfSettings;

import java.util.Arrays;

import org.junit.Test;

public class AutConfigurationArgumentsTest {
	/** A new AUT or main class replaces only the first element; the stored arguments stay. */
	@Test
	public void testSetAUTAndMainClassKeepArguments() throws Exception {
		SuiteConfSettings scs = new SuiteConfSettings();
		AutConfiguration aut = new AutConfiguration(scs);
		aut.setAUT("app");
		aut.setAUTArguments(Arrays.asList("-x", "$(NO_SUCH_VAR)"));
		aut.setAUT("my app");
		assertEquals("\"my app\" -x $(NO_SUCH_VAR)", scs.getEntry("AUT", false));
		assertEquals("my app", aut.getAUT(false));

		aut.setJavaMainClass("Main");
		aut.setAUTArguments(Arrays.asList("-y"));
		aut.setJavaMainClass("Other");
		assertEquals("Other -y", scs.getEntry("CLASS", false));
	}
}
