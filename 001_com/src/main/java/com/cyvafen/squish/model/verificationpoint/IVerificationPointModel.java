package com.cyvafen.squish.model.verificationpoint;

import com.cyvafen.squish.model.spy.SpyObjectProperty;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IVerificationPointModel {

	/**
	 * Verifications grouped by object name.
	 */
	public Map<String, Collection<IVerification>> getVerifications();

	/**
	 * Listeners registered with addListener are told through addedVerification.
	 */
	public void addVerification(IVerification verification);

	/**
	 * Removes a verification for a spyObject specified by name.
	 * 
	 * @param spyObjectName
	 * @param property      that should be removed
	 * @throws IOException
	 */
	void removeVerification(String spyObjectName, SpyObjectProperty property) throws IOException;

	/**
	 * Removes the given verification from the VP
	 * 
	 * @param verification
	 *            that should be removed from the VP
	 * @throws IOException
	 */
	void deleteVerification(IVerification verification) throws IOException;

	/** Removes all data from model. */
	void clear();

	/**
	 * Determine whether or not this model currently has any checked properties.
	 * 
	 * @return true if the model has any verifications.
	 */
	boolean hasVerifications();

	/**
	 * Determine whether or not this model currently has any checked properties
	 * for the given object.
	 * 
	 * @return true if the model has verifications for the object.
	 */
	boolean hasVerifications(String objectName);

	/**
	 * Returns set of SpyObject names.
	 * 
	 * @return SpyObject names
	 */
	Collection<String> getObjects();

	/**
	 * Returns the verifications of a SpyObject.
	 * 
	 * @param spyObjectName
	 *            SpyObject name
	 * @return Collection of IVerification
	 */
	Collection<IVerification> getVerifications(String spyObjectName);

	/**
	 * Returns verifications for all objects. Compared to getVerifications it
	 * returns all verifications for all objects at once in a list.
	 * 
	 * @return List of IVerification
	 */
	List<IVerification> allVerifications();

	/**
	 * Returns a short description for this model.
	 * 
	 * @return description
	 */
	String getDescription();

	/**
	 * The type records which kind of verification point this is, for example properties,
	 * screenshot or table.
	 */
	void setType(VPType type);

	VPType getType();

	void addListener(IVPListener listener);

	void removeListener(IVPListener listener);

	/**
	 * Reads a verification point from the stream; malformed input raises
	 * VerificationPointParseException.
	 */
	void load(InputStream io) throws VerificationPointParseException;

	/**
	 * Writes the in-memory model to the stream; edits made through the modify methods are stored
	 * only after this call.
	 */
	void write(OutputStream out) throws IOException;

	/**
	 * Modifies the value of the specified property of the specified object
	 * 
	 * @param objectName
	 * @param propertyName
	 * @param value
	 */
	void modifyPropertyVerification(String objectName, String propertyName, String value);

	/**
	 * Modifies a screenshot from the currently used one to the one specified in
	 * screenshot. Note: This does not change the file itself, just takes this file
	 * as the one to be used
	 * 
	 * @param objectName
	 * @param screenshot
	 */
	void modifyScreenshotVerification(String objectName, String screenshot);

	/**
	 * Modifies the table for object objectName as specified by the diff provided in
	 * diff. ATTENTION: This does not change the file referenced by the .vp but only
	 * the in memory model, saving has to be performed separately.
	 *
	 * @param objectName
	 * @param diff
	 */
	void modifyTableVerification(String objectName, ITableDiffModel diff);

}
