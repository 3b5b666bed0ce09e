/*
 * Tracks which spy objects are checked for synchronization together with a timeout per object,
 * kept in check order; getObjects reports them by identifying name.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.model.spy.SpyData;
import com.cyvafen.squish.model.spy.SpyObject;
import com.cyvafen.squish.model.verificationpoint.ISynchronizationPointModel;

import java.util.LinkedHashMap;
import java.util.Map;

public class SynchronizationPointModel extends VerificationPointCreationModel implements ISynchronizationPointModel {

	Map<SpyObject, Integer> objects = new LinkedHashMap<SpyObject, Integer>();

	public SynchronizationPointModel(final int namingScheme, final SpyData spyData) {
		super(namingScheme, spyData);
	}

	@Override
	public void spyObjectChecked(final SpyObject o, final boolean state) {
		if (state) {
			if (!objects.containsKey(o)) {
				// A null timeout marks a checked object not yet given one; an object already
				// present keeps its timeout.
				objects.put(o, null);
			}
		} else if (objects.remove(o) != null) {
			objects.remove(o);
		}
	}

	@Override
	public void deleteSynchronizationObject(final SpyObject obj) {
		if (objects.containsKey(obj)) {
			objects.remove(obj);
		}
	}

	@Override
	public Map<String, Integer> getObjects() {
		Map<String, Integer> objectNames = new LinkedHashMap<>();
		for (Map.Entry<SpyObject, Integer> e : objects.entrySet()) {
			// Objects sharing an identifying name collapse into one entry, the later timeout
			// replacing the earlier.
			objectNames.put(e.getKey().getIdentifyingName(), e.getValue());
		}
		return objectNames;
	}

	@Override
	public void update(final SpyObject obj, final int timeout) {
		objects.put(obj, timeout);
	}

}
