package com.cyvafen.squish.model.verificationpoint;

import com.cyvafen.squish.model.objectmap.IObjectMap;
import com.cyvafen.squish.model.spy.ObjectMapInvalidException;
import com.cyvafen.squish.model.spy.SpyObject;
import com.cyvafen.squish.model.spy.SpyObjectProperty;

import java.io.IOException;

public interface IVerificationPointCreationModel {

	/**
	 * Adds data from spyCall to current verification point.
	 * 
	 * @param spyCall
	 * @param addProxies
	 * @throws IOException
	 */
	void spyObjectChecked(SpyObject spyCall, boolean addProxies) throws IOException;

	/**
	 * Adds or removes given property to the current verification (point).
	 * 
	 * @param spy
	 * @param prop
	 * @param remove
	 * @throws IOException
	 * @throws ObjectMapInvalidException
	 */
	void setPropertyChecked(SpyObject spy, SpyObjectProperty prop, boolean remove)
			throws IOException, ObjectMapInvalidException;

	/**
	 * Remove data from current verification point.
	 * 
	 * @param spy
	 * @param prop
	 * @param objectName
	 * @throws IOException
	 */
	void spyPropertyRemoved(SpyObject spy, SpyObjectProperty prop, String objectName) throws IOException;

	/**
	 * Add screenshot entry to the configuration
	 * 
	 * @param type
	 * @param screenshotName
	 * @param objectName
	 * @throws java.io.IOException
	 */
	void addScreenshot(String type, String screenshotName, String objectName) throws IOException;

	/**
	 * Add table entry to the verification point
	 * 
	 * @param type
	 * @param objectName
	 * @throws java.io.IOException
	 */
	void addTable(String type, String objectName) throws IOException;

	/**
	 * The model that this creation model fills in.
	 */
	IVerificationPointModel getModel();

	boolean hasMultipleAuts();

	/**
	 * Undefined means no verification-point kind has been chosen yet.
	 */
	VPType getType();

	void setType(VPType selection);

	void addListener(IVPListener listener);

	void removeListener(IVPListener listener);

	/**
	 * Discards everything gathered for the current verification point.
	 */
	void clear();

	IObjectMap getObjectMap();
}
