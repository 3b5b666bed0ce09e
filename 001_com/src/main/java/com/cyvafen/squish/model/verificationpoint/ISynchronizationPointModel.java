package com.cyvafen.squish.model.verificationpoint;

import com.cyvafen.squish.model.spy.SpyObject;

import java.util.Map;

public interface ISynchronizationPointModel extends IVerificationPointCreationModel {

	/**
	 * Deletes selected syncpoint data for a spyobject.
	 * 
	 * @param spyObject
	 */
	void deleteSynchronizationObject(SpyObject spyObject);

	/**
	 * Updates checkbox state of a syncpoint.
	 * 
	 * @param spyObject
	 * @param state
	 */
	void update(SpyObject spyObject, int state);

	/**
	 * Returns the spyobjects that currently build this syncpoint.
	 * 
	 * @return objects with their states (as Map)
	 */
	Map<String, Integer> getObjects();

}
