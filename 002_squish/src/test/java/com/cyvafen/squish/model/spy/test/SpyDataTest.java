package com.cyvafen.squish.model.spy.test;

import com.cyvafen.squish.model.spy.AutObject;
import com.cyvafen.squish.model.spy.SpyData;
import com.cyvafen.squish.model.test.TestSpy;
import com.cyvafen.squish.runner.test.FakeRunnerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class SpyDataTest extends TestCase {

	private SpyData sd;
	private TestSpy spy;
	// a hard coded list of application objects
	private final List<AutObject> refObjectsTree = new ArrayList<AutObject>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		spy = new TestSpy();
		sd = new SpyData(new FakeRunnerManager());
		sd.addAut(spy);

		// The last argument differs between the two objects, false for o1 and true for o2; the
		// test below depends only on both of them being listed as roots.
		AutObject o1 = new AutObject(spy, "object1", "type1", null, false);
		refObjectsTree.add(o1);
		AutObject o2 = new AutObject(spy, "object2", "type2", null, true);
		refObjectsTree.add(o2);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Feeds the hard coded objects to the test spy and checks that they show
	 * up as root objects
	 */
	public void testReceivingPropertiesForRootObject() throws IOException {
		// Verifies that nothing is registered before the spy delivers its object list.
		assertEquals(0, sd.getRootObjects().size());
		spy.setSource(refObjectsTree);
		spy.listObjects();
		spy.listProps("object1");
		// Both source objects end up as roots after listing; listing the properties of object1
		// must not add further root objects.
		assertEquals(2, sd.getRootObjects().size());
	}

}
