package com.cyvafen.squish.model.objectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvafen.squish.tools.TestToolRunner;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.IToolRunner;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectMapTest {
	/**
	 * Gives each test a new directory that is removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The text form is read (indented lines too), a rename reaches the references, and written. */
	@Test
	public void testReadRenameWrite() throws Exception {
		IObjectMap map = ObjectMapFactory.createMap();
		// The first line starts with two spaces; it must still be read as :win.
		map.read(new StringReader("  :win\t{type='Window'}\n:ok\t{text='OK' window=':win'}\n"));
		assertEquals("{type='Window'}", map.get(":win").toString());
		map.changeSymbolicName(":win", ":main");
		StringWriter out = new StringWriter();
		map.write(out);
		// The rename reaches both the key and the window=':win' reference inside :ok; entries keep
		// their read order, one tab-separated line each.
		assertEquals(":main\t{type='Window'}\n:ok\t{text='OK' window=':main'}\n", out.toString());
	}

	/** write hands the map to objectmaptool as XML; read parses what the tool prints. */
	@Test
	public void testObjectMapToolWriteThenRead() throws Exception {
		IObjectMap map = ObjectMapFactory.createMap();
		map.put(":a", ObjectMapFactory.createRealName("plain"));
		map.put(":b", ObjectMapFactory.createRealNameFromString("{type='Button' text~='O.*'}"));
		TestToolRunner tool = new TestToolRunner("", 0);
		IToolRunner old = ToolsFactory.getObjectMapTool();
		// The tool runner is global, so the previous one is put back in finally even when an
		// assertion fails.
		ToolsFactory.setObjectMapTool(tool);
		try {
			ObjectMapTool.write(map, "objects.sqobj");
			// Argument 0 is skipped; arguments 1 and 2 must be the write command and the file.
			assertEquals(Arrays.asList("write", "objects.sqobj"), tool.getRealArgs().subList(1, 3));
			// Using the XML that write sent as the tool's printed output makes read parse exactly
			// what write produced.
			tool.setTestOutput(tool.getRealInput());
			assertEquals(map, ObjectMapTool.read("objects.sqobj"));
		} finally {
			ToolsFactory.setObjectMapTool(old);
		}
	}

	/** Against the tool's stand-in (stubs/squish): a map written and read back; a missing file is an error. */
	@Test
	public void testObjectMapToolStandIn() throws Exception {
		// The path is relative to the working directory and is not reset afterwards.
		ToolsFactory.setSquishDirectory(new File("../stubs/squish").getCanonicalPath());
		IObjectMap map = ObjectMapFactory.createMap();
		map.put(":win", ObjectMapFactory.createRealNameFromString("{type='Window' title='Main'}"));
		map.put(":ok", ObjectMapFactory.createRealNameFromString("{text='OK' type='Button' window=':win'}"));
		map.put(":plain", ObjectMapFactory.createRealName("plain"));
		String file = new File(tmp.getRoot(), "objects.sqobj").getPath();
		ObjectMapTool.write(map, file);
		assertEquals(map, ObjectMapTool.read(file));
		try {
			ObjectMapTool.read(file + ".missing");
			fail("a missing file must give an IOException");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error reading the object map data: objectmaptool:"));
		}
	}
}
