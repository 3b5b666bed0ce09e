package com.cyvafen.squish.model.objectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyvafen.squish.tools.TestToolRunner;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.IToolRunner;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class ObjectMapTest {
	/** The text form is read (indented lines too), a rename reaches the references, and written. */
	@Test
	public void testReadRenameWrite() throws Exception {
		IObjectMap map = ObjectMapFactory.createMap();
		map.read(new StringReader("  :win\t{type='Window'}\n:ok\t{text='OK' window=':win'}\n"));
		assertEquals("{type='Window'}", map.get(":win").toString());
		map.changeSymbolicName(":win", ":main");
		StringWriter out = new StringWriter();
		map.write(out);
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
		ToolsFactory.setObjectMapTool(tool);
		try {
			ObjectMapTool.write(map, "objects.sqobj");
			assertEquals(Arrays.asList("write", "objects.sqobj"), tool.getRealArgs().subList(1, 3));
			tool.setTestOutput(tool.getRealInput());
			assertEquals(map, ObjectMapTool.read("objects.sqobj"));

			tool.setTestReturnValue(1);
			try {
				ObjectMapTool.read("objects.sqobj");
				fail("a failing objectmaptool must give an IOException");
			} catch (IOException expected) {
			}
		} finally {
			ToolsFactory.setObjectMapTool(old);
		}
	}
}
