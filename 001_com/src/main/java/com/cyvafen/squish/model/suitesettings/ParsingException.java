/*
 * Checked exception whose message describes why settings input could not be parsed.
 */
package com.cyvafen.squish.model.suitesettings;

public class ParsingException extends Exception {

    private static final long serialVersionUID = -1526662445997366972L;

    public ParsingException(String parseError) {
        super(parseError);
    }


}
