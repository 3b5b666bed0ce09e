/*
 * Extends the verification listener with callbacks for a spy object being added or removed.
 */
package com.cyvafen.squish.model.verificationpoint;

import com.cyvafen.squish.model.spy.SpyObject;

public interface ISPListener extends IVPListener {

	void addedObject(SpyObject spyObject);

	void removedObject(SpyObject spyObject);

}
