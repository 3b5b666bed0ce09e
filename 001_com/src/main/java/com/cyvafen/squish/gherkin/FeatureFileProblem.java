/*
 * One problem found while parsing a feature file: its message text and the line it refers to.
 */
package com.cyvafen.squish.gherkin;

public interface FeatureFileProblem {
    String getMessage();

    int getLine();
}
