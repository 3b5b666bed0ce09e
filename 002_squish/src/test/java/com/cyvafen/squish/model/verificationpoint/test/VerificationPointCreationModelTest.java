/*
 * Tests VerificationPointCreationModel against an in-memory ISpyData stub. setUp builds a new stub
 * and a new model over it before each test, so no state carries over between tests. The stub
 * answers name lookups with whatever strings the test last stored in its public fields. It keeps
 * checked objects and properties in plain collections, and its screenshot, table, dump and data
 * methods do nothing.
 */
package com.cyvafen.squish.model.verificationpoint.test;

import com.cyvafen.squish.internal.runner.InspectRunner;
import com.cyvafen.squish.internal.verificationpoint.ObjectPropertiesVerification;
import com.cyvafen.squish.internal.verificationpoint.VerificationPointCreationModel;
import com.cyvafen.squish.model.objectmap.ObjectMapFactory;
import com.cyvafen.squish.model.spy.AutObject;
import com.cyvafen.squish.model.spy.ISpyData;
import com.cyvafen.squish.model.spy.SpyObjectProperty;
import com.cyvafen.squish.model.test.TestSpy;
import com.cyvafen.squish.model.verificationpoint.IVerificationPointModel;
import com.cyvafen.squish.model.verificationpoint.VPFactory;
import com.cyvafen.squish.model.verificationpoint.VPType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class VerificationPointCreationModelTest {
	VerificationPointCreationModel model;
	TestSpyData spyData;
	class TestSpyData implements ISpyData {
		Collection<AutObject> checkedObjects = new ArrayList<AutObject>();
		/**
		 * Keyed through HashMap, so lookups depend on AutObject's equals and hashCode.
		 */
		Map<AutObject, Collection<SpyObjectProperty>> checkedProperties = new HashMap<AutObject, Collection<SpyObjectProperty>>();
		public String nextConvertedName;
		public String nextSymbolicName;
		
		public void cleanChecked() {
			checkedObjects.clear();
			checkedProperties.clear();	
		}

		/**
		 * Ignores both arguments and returns nextConvertedName, which stays null until a test
		 * assigns it.
		 */
		public String convertName(AutObject autObj, int namingScheme)
				throws IOException {
			return nextConvertedName;
		}

		public Collection<AutObject> getCheckedObjects() {
			return checkedObjects;
		}

		public Collection<SpyObjectProperty> getCheckedProperties(
				AutObject autObj) {
			// An object with no entry gets a fresh empty list on each call, never null, so adding
			// to that result does not register it in the map.
			if( checkedProperties.containsKey(autObj) )
				return checkedProperties.get(autObj);
			
			return new ArrayList<SpyObjectProperty>();
		}

		public void grabScreenshot(AutObject autObj) throws IOException {
		}

		public void retrieveTable(AutObject autObj) throws IOException {
		}

		public void saveObjectDump(AutObject source, String filename,
				String filterMarkup,
				ISpyData.ObjectDumpResultListener resultListener) throws IOException {
			
		}

		/**
		 * Like convertName, returns the canned nextSymbolicName regardless of the object.
		 */
		public String spyNameToSymbolicName(AutObject autObj) throws IOException {
			return nextSymbolicName;
		}

        /**
         * Always false, so the model under test is always told there are not multiple AUTs.
         */
        public boolean hasMultipleAuts() {
            return false;
        }

		public void retrieveTitanData(AutObject autObject) throws IOException {
		}		
	}
	
	@Before
	public void setUp() {
		spyData = new TestSpyData();
		// The stub itself is handed to the model, so later checks on spyData see the same state
		// the model works with.
		model = new VerificationPointCreationModel(0, spyData);
	}

	@Test
	public void testClear() throws Exception {
		// A fresh model must compare equal to a new VP and a new object map, which relies on value
		// equality in those types, and no object may start checked.
		Assert.assertEquals(VPFactory.newVp(), model.getModel());
		Assert.assertEquals(ObjectMapFactory.createMap(), model.getObjectMap());
		Assert.assertEquals(new ArrayList(), spyData.getCheckedObjects());
		
		// Clearing a model that is already fresh must leave all three results unchanged.
		model.clear();
		Assert.assertEquals(VPFactory.newVp(), model.getModel());
		Assert.assertEquals(ObjectMapFactory.createMap(), model.getObjectMap());
		Assert.assertEquals(new ArrayList(), spyData.getCheckedObjects());
		
		
		final TestSpy ts = new TestSpy();
		final IVerificationPointModel vpModel = VPFactory.newVp();
		vpModel.addVerification(new ObjectPropertiesVerification("dummy", "dummy", "dummy", "String"));
		model.setType(VPType.ObjectPropertiesVP );
		// set the property value
		InspectRunner.PropertyAttributes attrs = new InspectRunner.PropertyAttributes();
		attrs.name = "dummy";
		attrs.parent = "";
		attrs.value = "dummy";
		attrs.type = "String";
		ts.setToBeRetrieved(Arrays.asList(attrs));
		spyData.nextSymbolicName = ":dummy";
	}

}
