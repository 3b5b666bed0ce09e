/*
 * Adapts a ScriptHelper Examples record to the Examples interface. The rows of raw cells are
 * converted once into a table of ScriptHelperTableCell lists, with the row and column order
 * unchanged.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Examples;
import com.cyvafen.squish.gherkin.TableCell;

import java.util.ArrayList;
import java.util.List;

public class ScriptHelperExamples implements Examples {
    ScriptHelper.Scenario.Examples wrappedExamples;
    /**
     * Built on the first call to getTable and returned as the same instance afterwards.
     */
    List<List<TableCell>> table;

    public ScriptHelperExamples(ScriptHelper.Scenario.Examples examples) {
        this.wrappedExamples = examples;
    }

    @Override
    public List<List<TableCell>> getTable() {
        // For example, two rows of three raw cells give a list of two lists, each holding three
        // wrappers. An empty rows list gives an empty table.
        if (this.table == null) {
            this.table = new ArrayList<>();
            for (List<ScriptHelper.TableCell> wrappedline : this.wrappedExamples.rows) {
                List<TableCell> line = new ArrayList<>();
                for (ScriptHelper.TableCell wrappedcell : wrappedline) {
                    line.add(new ScriptHelperTableCell(wrappedcell));
                }
                this.table.add(line);
            }
        }
        return this.table;
    }

    @Override
    public int getEndLine() {
        return this.wrappedExamples.last;
    }

    @Override
    public int getStartLine() {
        return this.wrappedExamples.line;
    }
}
