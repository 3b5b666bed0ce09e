/*
 * Exposes one implementation location from the process as a line number plus a File, building a
 * new File from the source path on each getFile call.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Step;

import java.io.File;

final class ScriptHelperStepImplementationLocation implements Step.StepImplementationLocation {
	private final ScriptHelper.Location l;

	ScriptHelperStepImplementationLocation(ScriptHelper.Location l) {
		this.l = l;
	}

	@Override
	public int getLine() {
		return l.line;
	}

	@Override
	public File getFile() {
		return new File(l.source);
	}
}
