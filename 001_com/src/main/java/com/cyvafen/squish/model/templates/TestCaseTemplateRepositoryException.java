/*
 * Signals a template that cannot be created, such as a duplicate name.
 */
package com.cyvafen.squish.model.templates;

public class TestCaseTemplateRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public TestCaseTemplateRepositoryException(String errormsg) {
		super(errormsg);
	}
}
