/*
 * Exposes one table cell from the process through the TableCell interface by returning the wrapped
 * cell's line and text unchanged.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.gherkin.TableCell;

public class ScriptHelperTableCell implements TableCell {

    com.cyvafen.squish.ScriptHelper.TableCell wrappedCell;

    public ScriptHelperTableCell(com.cyvafen.squish.ScriptHelper.TableCell wrappedCell) {
        this.wrappedCell = wrappedCell;
    }

    @Override
    public int getLine() {
        return wrappedCell.line;
    }

    @Override
    public String getText() {
        return wrappedCell.text;
    }

}
