/*
 * Read-only view of a scenario's Examples table as rows of cells, together with the lines the
 * table spans.
 */
package com.cyvafen.squish.gherkin;

import java.util.List;

public interface Examples {
    List<List<TableCell>> getTable();

    int getStartLine();

    int getEndLine();
}
