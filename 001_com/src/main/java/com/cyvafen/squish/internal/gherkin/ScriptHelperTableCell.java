/*
 * Adapts a ScriptHelper.TableCell to TableCell by passing its line and text through unchanged from
 * the wrapped record.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.TableCell;

public class ScriptHelperTableCell implements TableCell {
    ScriptHelper.TableCell wrappedCell;

    public ScriptHelperTableCell(ScriptHelper.TableCell wrappedCell) {
        this.wrappedCell = wrappedCell;
    }

    @Override
    public int getLine() {
        return this.wrappedCell.line;
    }

    @Override
    public String getText() {
        return this.wrappedCell.text;
    }
}
