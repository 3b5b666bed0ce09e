/*
 * Static factory that returns the internal implementation classes behind the verification point
 * interfaces. Callers get a plain model, a creation model or a synchronization point model, and
 * single property or screenshot verifications. Both creation models are built from a version
 * number and spy data.
 */
package com.cyvafen.squish.model.verificationpoint;

import com.cyvafen.squish.internal.verificationpoint.ObjectPropertiesVerification;
import com.cyvafen.squish.internal.verificationpoint.ScreenshotVerification;
import com.cyvafen.squish.internal.verificationpoint.SynchronizationPointModel;
import com.cyvafen.squish.internal.verificationpoint.VerificationPointCreationModel;
import com.cyvafen.squish.internal.verificationpoint.VerificationPointModel;
import com.cyvafen.squish.model.spy.SpyData;

public class VPFactory {

	public static IVerificationPointModel newVp() {
		return new VerificationPointModel();
	}
	
	public static IVerificationPointCreationModel newVpCreation(int version, SpyData spyData) {
		return new VerificationPointCreationModel( version,  spyData);
	}
	
	/**
	 * Takes the same arguments as newVpCreation but builds the synchronization point
	 * implementation, returned under the general creation interface.
	 */
	public static IVerificationPointCreationModel newSPCreationModel(int version, SpyData spyData) {
		return new SynchronizationPointModel( version,  spyData);
	}

	/**
	 * Argument order matters: the expected value comes before the property name, matching the
	 * constructor call below.
	 */
	public static IObjectPropertiesVerification createObjectPropertiesVerification(String spyObjectName,
			String expectedValue, String propertyName, String valueType) {
		return new  ObjectPropertiesVerification( spyObjectName,
				 expectedValue,  propertyName,  valueType);
	}

	public static IScreenshotVerification createScreenshotVerification(String spyObjectName) {
		return new ScreenshotVerification( spyObjectName);
	}

}
