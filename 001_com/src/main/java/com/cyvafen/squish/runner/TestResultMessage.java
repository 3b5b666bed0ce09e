package com.cyvafen.squish.runner;

/**
 * One description of a result or message: its type (null for the plain text) and its text.
 */
public class TestResultMessage {

	public final String type;
	public final String text;

	public TestResultMessage(String type, String text) {
		this.type = type;
		this.text = text;
	}

	@Override
	public int hashCode() {
		return 31 * (type == null ? 0 : type.hashCode()) + (text == null ? 0 : text.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// An exact class match rather than instanceof, so a plain message never equals a
		// ComplexTestResultMessage with the same type and text, and equals stays symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		TestResultMessage other = (TestResultMessage) obj;
		return (type == null ? other.type == null : type.equals(other.type))
				&& (text == null ? other.text == null : text.equals(other.text));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [type=" + type + ", text=" + text + "]";
	}

}
