/*
 * A node in a tree of object descriptions, holding an id, a type name, a fixed parent link and a
 * mutable child list; the constructor doesn't add the node to its parent's children.
 */
package com.cyvafen.squish.internal.verificationpoint;

import java.util.ArrayList;
import java.util.List;

public class TitanObjectDescription {
	public final String id;
	public final String typeName;
	public final TitanObjectDescription parent;
	public final List<TitanObjectDescription> children = new ArrayList<TitanObjectDescription>();

	public TitanObjectDescription(TitanObjectDescription parent, String id, String typeName) {
		this.id = id;
		this.typeName = typeName;
		this.parent = parent;
	}
}
