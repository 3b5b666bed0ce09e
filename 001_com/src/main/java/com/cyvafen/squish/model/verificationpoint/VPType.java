package com.cyvafen.squish.model.verificationpoint;

/**
 * The type of the verification point.
 *
 */
public enum VPType {
	/**
	 * Undefined marks a verification point whose kind is not yet set.
	 */
	Undefined, ObjectPropertiesVP, ScreenshotVP, TableVP, SyncP, TitanVP
}
