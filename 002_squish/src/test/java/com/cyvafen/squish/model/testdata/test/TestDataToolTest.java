/*
 * Checks TestDataTool, which loads and stores test data by running an external tool through a
 * runner object. Every test passes in TestToolRunner, a scripted runner with preset output, exit
 * code, error text and exceptions to throw from execute. The runner also records the arguments and
 * input it receives. Assertions therefore check both the command line that was built and how
 * results and failures become TestDataLoadException or TestDataWriteException. Each test first
 * sets the tool directory through a static call on ToolsFactory, before TestDataTool is used.
 */
package com.cyvafen.squish.model.testdata.test;

import com.cyvafen.squish.model.testdata.TestDataLoadException;
import com.cyvafen.squish.model.testdata.TestDataSet;
import com.cyvafen.squish.model.testdata.TestDataTool;
import com.cyvafen.squish.model.testdata.TestDataWriteException;
import com.cyvafen.squish.tools.TestToolRunner;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.ProcessToolRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXException;

public class TestDataToolTest {

    @Test
    public void testRead() throws Exception {
        ToolsFactory.setSquishDirectory("/usr/");
        {
            TestToolRunner r = new TestToolRunner();

            r.setTestErrors("");
            r.setTestReturnValue(0);
            // getFieldNames is expected to split this output at the newline into one name per
            // line, keeping the quotes of the second name as part of the name.
            r.setTestOutput("field1\n\"quoted\"");

            Assert.assertEquals(Arrays.asList("field1", "\"quoted\""), TestDataTool.getFieldNames(r, "/foobar.tsv"));
            // The tool receives the --getdatafields flag followed by the unchanged path. A null
            // getRealInput shows that nothing was fed to the tool's input.
            Assert.assertEquals(Arrays.asList("--getdatafields", "/foobar.tsv"), r.getRealArgs());
            Assert.assertNull(r.getRealInput());
        }

        {
            TestToolRunner r = new TestToolRunner();
            r.setTestErrors("");
            r.setTestReturnValue(0);
            r.setTestOutput("<?xml version='1.0'?><dataset></dataset>");

            // An XML dataset with no children is expected to read back as a set equal to a new one
            // with a single empty row appended at the bottom.
            TestDataSet expected = new TestDataSet();
            expected.insertEmptyRowAtBottom();
            Assert.assertEquals(expected, TestDataTool.read(r, "/foobar.csv"));
            // --gettestdata selects the read mode, and the path is passed through unchanged.
            Assert.assertEquals(Arrays.asList("--gettestdata", "/foobar.csv"), r.getRealArgs());
            Assert.assertNull(r.getRealInput());
        }

    }

    @Test
    public void testWriteThrowsException() {
        ToolsFactory.setSquishDirectory("/usr/");
        TestToolRunner r = new TestToolRunner();
        r.setTestErrors("");
        r.setTestReturnValue(0);

        TestDataSet ds = new TestDataSet();
        ds.insertEmptyRowAtBottom();

        // Check that we get a IOException
        try {
            // The runner is reused across blocks, so the other exception is cleared first and
            // execute throws only the one under test.
            r.setNeaeToThrowFromExecute(null);
            r.setIoeToThrowFromExecute(new IOException());

            TestDataTool.write(ds, r, "/foobar.csv");
            // Reached only if write returns normally, which fails the test.
            throw new AssertionError("Expected TestDataWriteException to be thrown for inner IOException");
        } catch (TestDataWriteException e) {
            // write must wrap the runner's IOException as the cause instead of letting it escape.
            Assert.assertNotNull(e.getCause());
            Assert.assertTrue(e.getCause() instanceof IOException);
        }
        // Check that we get a NonExecutableApplicationException
        try {
            r.setIoeToThrowFromExecute(null);
            r.setNeaeToThrowFromExecute(new ProcessToolRunner.NonExecutableApplicationException("testdata"));

            TestDataTool.write(ds, r, "/foobar.csv");
            throw new AssertionError("Expected TestDataWriteException to be thrown for inner NonExecutableApplicationException");
        } catch (TestDataWriteException e) {
            Assert.assertNotNull(e.getCause());
            Assert.assertTrue(e.getCause() instanceof ProcessToolRunner.NonExecutableApplicationException);
            // The wrapped exception keeps the application name it was created with.
            Assert.assertEquals("testdata", ((ProcessToolRunner.NonExecutableApplicationException) e.getCause()).getApplication());
        }

    }

    @Test
    public void testGetFieldNamesThrowsException() {
        ToolsFactory.setSquishDirectory("/usr/");
        TestToolRunner r = new TestToolRunner();
        r.setTestErrors("");
        r.setTestReturnValue(0);

        // Check that we get an exception because of output being 'null'
        try {
            // No test output was set on this runner, so the tool yields null output. getFieldNames
            // must report that with this exact message.
            r.setIoeToThrowFromExecute(null);
            r.setNeaeToThrowFromExecute(null);

            TestDataTool.getFieldNames(r, "/foobar.csv");
            throw new AssertionError("Expected TestDataLoadException to be thrown for null-output");
        } catch (TestDataLoadException e) {
            Assert.assertEquals("Could not read output from testdata tool", e.getMessage());
        }

        // Check that we get an exception for a IOException
        try {
            r.setNeaeToThrowFromExecute(null);
            // Same wrapping rule as for write, but the wrapper here is the load exception.
            r.setIoeToThrowFromExecute(new IOException());

            TestDataTool.getFieldNames(r, "/foobar.csv");
            throw new AssertionError("Expected TestDataLoadException to be thrown for inner IOException");
        } catch (TestDataLoadException e) {
            Assert.assertNotNull(e.getCause());
            Assert.assertTrue(e.getCause() instanceof IOException);
        }

        // Check that we get an exception for a NonExecutableApplicationException
        try {
            r.setIoeToThrowFromExecute(null);
            r.setNeaeToThrowFromExecute(new ProcessToolRunner.NonExecutableApplicationException("testdata"));

            TestDataTool.getFieldNames(r, "/foobar.csv");
            throw new AssertionError("Expected TestDataLoadException to be thrown for inner NonExecutableApplicationException");
        } catch (TestDataLoadException e) {
            Assert.assertNotNull(e.getCause());
            Assert.assertTrue(e.getCause() instanceof ProcessToolRunner.NonExecutableApplicationException);
            Assert.assertEquals("testdata", ((ProcessToolRunner.NonExecutableApplicationException) e.getCause()).getApplication());
        }
    }

    @Test
    public void testReadThrowsException() {
        ToolsFactory.setSquishDirectory("/usr/");
        TestToolRunner r = new TestToolRunner();
        r.setTestErrors("");
        r.setTestReturnValue(0);
        // The preset exceptions below make execute throw, so this output plays no part in the
        // first two blocks.
        r.setTestOutput("field1\n\"quoted\"");

        // Check that we get an exception for a IOException
        try {
            r.setNeaeToThrowFromExecute(null);
            r.setIoeToThrowFromExecute(new IOException());

            TestDataTool.read(r, "/foobar.csv");
            throw new AssertionError("Expected TestDataLoadException to be thrown for inner IOException");
        } catch (TestDataLoadException e) {
            Assert.assertNotNull(e.getCause());
            Assert.assertTrue(e.getCause() instanceof IOException);
        }

        // Check that we get an exception for a NonExecutableApplicationException
        try {
            r.setIoeToThrowFromExecute(null);
            r.setNeaeToThrowFromExecute(new ProcessToolRunner.NonExecutableApplicationException("testdata"));

            TestDataTool.read(r, "/foobar.csv");
            throw new AssertionError("Expected TestDataLoadException to be thrown for inner NonExecutableApplicationException");
        } catch (TestDataLoadException e) {
            Assert.assertNotNull(e.getCause());
            Assert.assertTrue(e.getCause() instanceof ProcessToolRunner.NonExecutableApplicationException);
            Assert.assertEquals("testdata", ((ProcessToolRunner.NonExecutableApplicationException) e.getCause()).getApplication());
        }
        // Check that we get an exception for a SAXException
        try {
            r.setIoeToThrowFromExecute(null);
            r.setNeaeToThrowFromExecute(null);
            // The unclosed root element makes parsing fail, and read must wrap the parser's
            // SAXException as the cause.
            r.setTestOutput("<?xml version='1.0'?><tsdfs>");

            TestDataTool.read(r, "/foobar.csv");
            throw new AssertionError("Expected TestDataLoadException to be thrown for inner NonExecutableApplicationException");
        } catch (TestDataLoadException e) {
            Assert.assertNotNull(e.getCause());
            Assert.assertTrue(e.getCause() instanceof SAXException);
        }

    }

    /**
     * The expected attribute makes the test pass only if write throws TestDataWriteException.
     */
    @Test(expected = TestDataWriteException.class)
    public void testWriteFailureUserProblem() throws Exception {
        ToolsFactory.setSquishDirectory("/usr/");
        TestToolRunner r = new TestToolRunner();
        r.setTestErrors("");
        // Exit code 2 with empty errors and output, so the nonzero code alone is expected to make
        // write fail.
        r.setTestReturnValue(2);
        r.setTestOutput("");

        TestDataSet input = new TestDataSet();
        input.insertEmptyRowAtBottom();

        TestDataTool.write(input, r, "/tmp/foo.tsv");
    }

    @Test
    public void testWrite() throws Exception {
        ToolsFactory.setSquishDirectory("/usr/");
        TestToolRunner r = new TestToolRunner();
        r.setTestErrors("");
        r.setTestReturnValue(0);
        r.setTestOutput("");

        TestDataSet input = new TestDataSet();
        input.insertEmptyRowAtBottom();

        // write serializes the set to a temporary file and hands that file's path to the tool.
        TestDataTool.write(input, r, "/tmp/foo.tsv");

        List<String> args = r.getRealArgs();
        // There are three arguments: the flag, the temporary file path in the middle, and the
        // target path. Removing index 1 captures the temporary path and leaves a list to compare.
        Assert.assertEquals(3, args.size());
        String tempfile = args.remove(1);

        Assert.assertEquals(Arrays.asList("--settestdata", "/tmp/foo.tsv"), args);

        // Decoded as UTF-8 to match the encoding declared in the XML prolog.
        InputStreamReader reader = new InputStreamReader(new FileInputStream(tempfile), "UTF-8");

        StringBuffer sb = new StringBuffer();
        char[] cbuf = new char[1024];
        int read = -1;

        // Reads in chunks of up to 1024 chars until read returns -1 at end of stream, appending
        // only the count actually read each time.
        while ((read = reader.read(cbuf)) != -1) {
            sb.append(cbuf, 0, read);
        }
        reader.close();

        // The default separator is a tab, written in CDATA. With no columns and only the empty
        // bottom row, header and data are written as empty elements.
        Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
                + "<dataset><separator><![CDATA[\t]]></separator>" + "<header/>" + "<data/>" + "</dataset>",
                sb.toString());

    }

}
