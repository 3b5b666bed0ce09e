/*
 * Pairs a description's type and text with the structure parsed from it. Equality and hash extend
 * those of TestResultMessage with that structure.
 */
package com.cyvafen.squish.runner;

import com.cyvafen.squish.runner.testresult.IComplexDescription;

/**
 * A description whose contents were parsed into a structure, such as a table difference.
 */
public class ComplexTestResultMessage extends TestResultMessage {

	public final IComplexDescription msg;

	public ComplexTestResultMessage(String type, String text, IComplexDescription msg) {
		super(type, text);
		this.msg = msg;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (msg == null ? 0 : msg.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals has already checked that both objects share one class, so the cast cannot
		// fail; a null structure equals only null.
		if (!super.equals(obj))
			return false;
		IComplexDescription other = ((ComplexTestResultMessage) obj).msg;
		return msg == null ? other == null : msg.equals(other);
	}

	@Override
	public String toString() {
		return super.toString() + " " + msg;
	}

}
