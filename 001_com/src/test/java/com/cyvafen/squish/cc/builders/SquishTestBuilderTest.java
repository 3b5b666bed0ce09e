/*
 * Drives SquishTestBuilder as CruiseControl does: setters configure it, validate() checks it, and
 * build() returns a JDOM element that the tests inspect. The builder is pointed at the squish
 * directory under ../stubs and at either a sample suite or one written into a temporary folder.
 * The root element carries an error attribute, and its testsuite child holds testcase elements
 * with failure texts. Bad configuration must surface as CruiseControlException, either from
 * validate() or straight from setters that parse text.
 */
package com.cyvafen.squish.cc.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.cruisecontrol.CruiseControlException;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The builder as CruiseControl drives it, against the tool stand-in in stubs/ (tests run in all/). */
public class SquishTestBuilderTest {
    /**
     * Relative to the working directory; canonical paths are taken from it before anything is
     * passed to the builder.
     */
    private static final File STUBS = new File("../stubs");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared setup: the path becomes the canonical squish directory under STUBS, and the suite
     * path is passed through unchanged.
     */
    private SquishTestBuilder builder(String suite) throws Exception {
        SquishTestBuilder builder = new SquishTestBuilder();
        builder.setPath(new File(STUBS, "squish").getCanonicalPath());
        builder.setSuite(suite);
        return builder;
    }

    @Test
    public void buildRunsTheSuiteIntoTestcaseElements() throws Exception {
        SquishTestBuilder builder = builder(new File(STUBS, "suites/suite_demo").getCanonicalPath());
        builder.setReportdir(tmp.getRoot().getPath());
        builder.validate();
        // The report is read from the testsuite child of the element that build returns.
        Element suite = builder.build(new HashMap<String, String>(), null).getChild("testsuite");

        assertEquals("suite_demo", suite.getAttributeValue("name"));
        // Three cases with one failure; the checks below place that failure on the third case,
        // index 2.
        assertEquals("3", suite.getAttributeValue("tests"));
        assertEquals("1", suite.getAttributeValue("failures"));
        List<?> cases = suite.getChildren("testcase");
        assertEquals(3, cases.size());
        assertNull(((Element) cases.get(0)).getChild("failure"));
        String failure = ((Element) cases.get(2)).getChildText("failure");
        // The failure text begins with the result type, then the result's own text.
        assertTrue(failure, failure.startsWith("Fail: Sorted ignoring case"));
        assertTrue("the xml report lands in the report directory", tmp.getRoot().list().length > 0);
    }

    @Test
    public void validateRejectsBadConfiguration() throws Exception {
        // With no suite set, validate must name the missing suite in its message.
        SquishTestBuilder noSuite = new SquishTestBuilder();
        noSuite.setPath("/opt/squish");
        expectFailure(noSuite, "suite");

        // A single testcase combined with a testcases list is rejected as an invalid combination.
        SquishTestBuilder both = builder("/tmp/suite_x");
        both.setTestcase("tst_a");
        both.createTestCases().createTestCase().setName("tst_b");
        expectFailure(both, "Invalid test case configuration");

        try {
            // The port setter parses its text at once, so a non-numeric value fails before
            // validate is ever called.
            new SquishTestBuilder().setPort("42x");
            fail();
        } catch (CruiseControlException e) {
            assertTrue(e.getMessage().contains("expected number for port"));
        }
        try {
            // An unparseable flag value is refused by the setter, with the option's name in the
            // message.
            new SquishTestBuilder().setFailOnVerificationFail("maybe");
            fail();
        } catch (CruiseControlException e) {
            assertTrue(e.getMessage().contains("failOnVerificationFail"));
        }
    }

    /**
     * The message doubles as the assertion text, so a mismatch shows what validate actually said.
     */
    private static void expectFailure(SquishTestBuilder builder, String text) {
        try {
            builder.validate();
            fail("validate() passed");
        } catch (CruiseControlException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    /** Failures count only with failOnVerificationFail; errors always fail the build. */
    @Test
    public void errorAttributeFollowsFailuresAndErrors() throws Exception {
        File suite = tmp.newFolder("suite_rules");
        // suite.conf sets the language and lists both cases; each case name is matched to a
        // subdirectory written by script().
        Files.write(new File(suite, "suite.conf").toPath(), "LANGUAGE=Python\nTEST_CASES=tst_fail tst_error\n".getBytes());
        // This case records two failures, a false verify and an explicit fail, and raises nothing.
        script(suite, "tst_fail", "def main():\n    test.verify(False, 'never true')\n    test.fail('checkout button missing')\n");
        script(suite, "tst_error", "def main():\n    raise ValueError('broken script')\n");

        SquishTestBuilder builder = builder(suite.getPath());
        builder.setTestcase("tst_fail");
        builder.validate();
        // Without failOnVerificationFail, failures alone leave the root without an error
        // attribute.
        assertNull(builder.build(new HashMap<String, String>(), null).getAttribute("error"));

        builder = builder(suite.getPath());
        builder.setTestcase("tst_fail");
        builder.setFailOnVerificationFail("yes");
        builder.validate();
        Element failed = builder.build(new HashMap<String, String>(), null);
        assertEquals("Squish tests contain failures", failed.getAttributeValue("error"));
        // Both failures are joined in order, one per line; the verify failure adds its message
        // line followed by a detail line.
        assertEquals("Fail: never true\nFalse expression\nFail: checkout button missing",
                failed.getChild("testsuite").getChild("testcase").getChildText("failure"));

        builder = builder(suite.getPath());
        builder.setTestcase("tst_error");
        builder.validate();
        Element build = builder.build(new HashMap<String, String>(), null);
        // An exception escaping the script sets the attribute even though failOnVerificationFail
        // is not set here.
        assertEquals("Squish tests contain errors", build.getAttributeValue("error"));
        String failure = build.getChild("testsuite").getChild("testcase").getChildText("failure");
        assertTrue(failure, failure.contains("broken script"));
    }

    /**
     * Writes <suite>/<name>/test.py, the layout that the TEST_CASES names in suite.conf refer to;
     * mkdir's result is not checked.
     */
    private static void script(File suite, String name, String text) throws Exception {
        File dir = new File(suite, name);
        dir.mkdir();
        Files.write(new File(dir, "test.py").toPath(), text.getBytes());
    }
}
