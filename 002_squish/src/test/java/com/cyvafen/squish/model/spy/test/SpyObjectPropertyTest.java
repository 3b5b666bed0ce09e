package com.cyvafen.squish.model.spy.test;

import com.cyvafen.squish.model.spy.AutObject;
import com.cyvafen.squish.model.spy.SpyObjectProperty;

import junit.framework.TestCase;

public class SpyObjectPropertyTest extends TestCase {

	/**
	 * Two properties with the same attributes but different owner objects
	 * must not be equal
	 */
	public void testSameAttributesDifferentObjects() {
		// The owner AutObject has a null spy, so these property objects are built without any live
		// Spy connection.
		SpyObjectProperty p1 = new SpyObjectProperty(new AutObject(null,
				":someobject", null, null, false), null, "innerText", "green",
				false);
		p1.type = "text";

		SpyObjectProperty p2 = new SpyObjectProperty(new AutObject(null,
				":someobject", null, null, false), null, "innerText", "green",
				false);
		p2.type = "text";

		// Property equality is reference identity, so matching fields are not enough for p1 to
		// equal p2.
		assertFalse(p1.equals(p2));
	}

}
