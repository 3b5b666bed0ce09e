/*
 * Adapts a helper examples record to the public Examples interface. It keeps the record's start
 * and end lines, and the constructor converts its rows of cells once into a table of
 * ScriptHelperTableCell wrappers.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Examples;

import java.util.ArrayList;
import java.util.List;

public class ScriptHelperExamples implements Examples {

    List<List <com.cyvafen.squish.gherkin.TableCell>> table;
    int startLine;
    int endLine;
    
    public ScriptHelperExamples(ScriptHelper.Scenario.Examples examplesTable) {
        this.startLine = examplesTable.line;
        this.endLine = examplesTable.last;
        generateTable(examplesTable.rows);
    }

    @Override
    public List<List<com.cyvafen.squish.gherkin.TableCell>> getTable() {
        return table;
    }
    
    /**
     * Builds a fresh table with one list per row and one wrapper per cell, keeping row and column
     * order. For example, two rows of three cells give two lists of three wrappers, and rows of
     * unequal length stay unequal.
     */
    private void generateTable(List<? extends List<com.cyvafen.squish.ScriptHelper.TableCell>> rows) {
        table = new ArrayList<>();
        for (List<ScriptHelper.TableCell> wrappedline: rows) {
            List<com.cyvafen.squish.gherkin.TableCell> line = new ArrayList<>();
            for(ScriptHelper.TableCell wrappedcell: wrappedline)
                line.add(new ScriptHelperTableCell(wrappedcell));
            table.add(line);
        }
    }

    @Override
    public int getEndLine() {
        return endLine;
    }

    @Override
    public int getStartLine() {
        return startLine;
    }    
}
