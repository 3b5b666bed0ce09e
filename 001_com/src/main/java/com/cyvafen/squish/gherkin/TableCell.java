/*
 * One cell of an Examples table: its text and the line it is on.
 */
package com.cyvafen.squish.gherkin;

public interface TableCell {
    int getLine();

    String getText();
}
