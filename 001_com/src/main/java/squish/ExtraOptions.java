/*
 * Parses newline-separated options into public fields, one option or argument per trimmed
 * non-blank line. An option's argument is the next such line. Unknown options and missing required
 * arguments throw ExtraOptionsParseException.
 */
package squish;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ExtraOptions {
    class ExtraOptionsParseException extends Exception
    {
        public ExtraOptionsParseException(String message)
        {
            super(message);
        }
    }

    public Boolean abortOnFail = false;
    /**
     * Stays -1 unless --random appears. If --random is the last line, it is set to 0.
     */
    public long randomSequence = -1;
    public List<String> tagFilters = new ArrayList<String>();
    public float snoozeFactor = 1;

    public ExtraOptions(String extraOpts) throws ExtraOptionsParseException
    {
        Vector<String> options = new Vector<String>();
        for (String option : extraOpts.split("\n")) {
            if (option.trim().length() != 0) options.add(option.trim());
        }

        Iterator<String> it = options.iterator();
        while (it.hasNext()) {
            String option = it.next();
            if (option.equals("--tags")) {
                // --tags may repeat, and each occurrence adds one filter.
                if (it.hasNext()) tagFilters.add(it.next());
                else throw new ExtraOptionsParseException("expected argument for --tags option");
            } else if (option.equals("--random")) {
                // The argument is optional only at the end. Any following line is parsed as a
                // long, and Long.valueOf throws NumberFormatException for non-numeric text.
                if (it.hasNext()) randomSequence = Long.valueOf(it.next());
                else randomSequence = 0;
            } else if (option.equals("--abortOnFail")) {
                abortOnFail = true;
            } else if (option.equals("--snoozeFactor")) {
                // Float.valueOf throws NumberFormatException if the next line is not a number.
                if (it.hasNext()) snoozeFactor = Float.valueOf(it.next());
                else throw new ExtraOptionsParseException("expected argument for --snoozeFactor option");
            } else {
                throw new ExtraOptionsParseException("unknown option " + option);
            }
        }
    }
}
