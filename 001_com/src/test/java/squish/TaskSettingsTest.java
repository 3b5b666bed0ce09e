/*
 * Checks the parsing of the task's envvar and extra_options settings: BuildSquishEnv splits
 * NAME=value pairs, and ExtraOptions reads one option per line, with any argument on the next
 * line.
 */
package squish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The parsing rules under the task's "envvar" and "extra_options" settings. */
public class TaskSettingsTest {

    @Test
    public void envvarPairsAreSplitOnSpacesAndEquals() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("A", "1");
        expected.put("B", "");
        // "junk" has no equals sign and is dropped; "B=" gives an empty value.
        assertEquals(expected, new BuildSquishEnv("A=1 junk B=").map());
        assertEquals(Collections.singletonMap("ONE", "x"), new BuildSquishEnv("ONE=x").map());
        assertTrue(new BuildSquishEnv("").map().isEmpty());
    }

    @Test
    public void extraOptionsTakeEachArgumentFromTheNextLine() throws Exception {
        // Blank lines and the spaces around --abortOnFail are ignored; each --tags adds its
        // filter, in order.
        ExtraOptions options = new ExtraOptions("--tags\n@smoke\n\n --abortOnFail \n--random\n7\n--snoozeFactor\n0.5\n--tags\n~@slow");
        assertEquals(Arrays.asList("@smoke", "~@slow"), options.tagFilters);
        assertTrue(options.abortOnFail);
        assertEquals(7, options.randomSequence);
        assertEquals(0.5f, options.snoozeFactor, 0f);
        assertEquals(0, new ExtraOptions("--random").randomSequence);
        // --random without a number gives 0; without --random the value is -1.
        assertEquals(-1, new ExtraOptions("").randomSequence);
    }

    @Test
    public void extraOptionsRejectMissingArgumentsAndUnknownLines() {
        // Rejected: --tags or --snoozeFactor with no argument, a value line after an option that
        // takes none, and an unknown option.
        for (String bad : new String[] { "--tags", "--snoozeFactor", "--abortOnFail\n@smoke", "--verbose" }) {
            try {
                new ExtraOptions(bad);
                fail("accepted " + bad);
            } catch (ExtraOptions.ExtraOptionsParseException e) {
                // expected
            }
        }
    }
}
