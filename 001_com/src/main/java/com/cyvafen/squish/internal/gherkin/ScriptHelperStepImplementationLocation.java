/*
 * Adapts a ScriptHelper.Location to StepImplementationLocation, passing the line through and
 * building a File from the source path.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Step;

import java.io.File;

final class ScriptHelperStepImplementationLocation implements Step.StepImplementationLocation {

    private final ScriptHelper.Location location;

    ScriptHelperStepImplementationLocation(ScriptHelper.Location location) {
        this.location = location;
    }

    public int getLine() {
        return this.location.line;
    }

    public File getFile() {
        // A new File is built from the source string on each call, so results compare equal by
        // path but are not the same object.
        return new File(this.location.source);
    }
}
