/*
 * Exercises EnvironmentVariables, an ordered list of key/value EnvPair entries, through reading,
 * writing, reordering, removal, position checks and equality. Each test starts from the two-entry
 * fixture built in setUp, var1=val1 followed by var2=val2, and checks the resulting order through
 * toArray. Every EnvPair passed to a method here is a new instance, so each lookup relies on pairs
 * comparing by key and value rather than by identity.
 */
package com.cyvafen.squish.model.suitesettings.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvafen.squish.model.suitesettings.EnvironmentVariables;
import com.cyvafen.squish.model.suitesettings.EnvironmentVariables.EnvPair;
import com.cyvafen.squish.model.suitesettings.InvalidKeyException;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EnvironmentVariablesTest {
    
    /**
     * Rebuilt by setUp before every test, so changes made in one test do not carry into another.
     */
    EnvironmentVariables envvars;

    @Before
    public void setUp() {
        envvars = new EnvironmentVariables();
        // Insertion order matters: the reordering and isFirstElement/isLastElement tests assume
        // var1 comes first.
        envvars.add("var1", "val1");
        envvars.add("var2", "val2");
    }

    @Test
    public void testRead() throws Exception {
        assertFalse(envvars.isEmpty());
        StringReader sr = new StringReader("");
        
        // Reading an empty source leaves the list empty, so read replaces the existing entries
        // rather than appending to them.
        envvars.read(sr);
        assertTrue(envvars.isEmpty());
        // Input lines are key=value separated by newlines, and the last line needs no trailing
        // newline.
        sr = new StringReader("var1=val1\nvar2=val2");
        envvars.read(sr);
        assertFalse(envvars.isEmpty());
        assertEquals(2, envvars.size());
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var1", "val1"),
                new EnvPair("var2", "val2") }, envvars.toArray());
        // Lines without an equals sign produce no entries, and the two entries read before are
        // dropped too, so the size falls to zero rather than staying at two.
        sr = new StringReader("var1\nvar2");
        envvars.read(sr);
        assertEquals(0, envvars.size());
    }
    
    @Test
    public void testMoveUp() throws Exception {
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var1", "val1"),
                new EnvPair("var2", "val2") }, envvars.toArray());
        
        // var2 sits at index 1, so one step up swaps it with var1.
        envvars.moveUp(new EnvPair("var2", "val2"));
        
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var2", "val2"),
                new EnvPair("var1", "val1") }, envvars.toArray());
        
        // Moving the first element should have no effect
        envvars.moveUp(new EnvPair("var2", "val2"));
        
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var2", "val2"),
                new EnvPair("var1", "val1") }, envvars.toArray());
        
        
        // Moving an element that doesn't exist has no effect.
        envvars.moveUp(new EnvPair("var3", "val3"));
        
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var2", "val2"),
                new EnvPair("var1", "val1") }, envvars.toArray());
    }
    
    @Test
    public void testWrite() throws Exception {
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var1", "val1"),
                new EnvPair("var2", "val2") }, envvars.toArray());
        
        StringWriter sw = new StringWriter();
        envvars.write(sw);
        
        // Each entry is written as key=value followed by a newline, the last one included, in list
        // order.
        assertEquals("var1=val1\nvar2=val2\n", sw.toString());
        
        // The $(...) reference is written back verbatim, so write does not expand it.
        envvars.add("var3", "$(val2)");        
        sw = new StringWriter();
        envvars.write(sw);
        
        assertEquals("var1=val1\nvar2=val2\nvar3=$(val2)\n", sw.toString());        
    }
    
    @Test
    public void testMoveDown() throws Exception {
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var1", "val1"),
                new EnvPair("var2", "val2") }, envvars.toArray());
        
        // var1 starts at index 0, so one step down swaps it with var2.
        envvars.moveDown(new EnvPair("var1", "val1"));
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var2", "val2"),
                new EnvPair("var1", "val1") }, envvars.toArray());

        // moving the last elements down has no effect
        envvars.moveDown(new EnvPair("var1", "val1"));
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var2", "val2"),
                new EnvPair("var1", "val1") }, envvars.toArray());

        // removing an element that doesn't exist has no effect
        envvars.remove(new EnvPair("var3", "val3"));
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var2", "val2"),
                new EnvPair("var1", "val1") }, envvars.toArray());        
    }

    @Test
    public void testRemove() throws Exception {
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var1", "val1"),
                new EnvPair("var2", "val2") }, envvars.toArray());
        
        // Removing an equal pair drops only that entry and keeps the rest in order.
        envvars.remove(new EnvPair("var1", "val1"));
        assertArrayEquals(new EnvPair[] {
                new EnvPair("var2", "val2") }, envvars.toArray());
    }

    @Test
    public void testIsLast() throws Exception {
        assertFalse(envvars.isLastElement(new EnvPair("var1", "val1")));
        assertTrue(envvars.isLastElement(new EnvPair("var2", "val2")));
    }

    @Test
    public void testIsFirst() throws Exception {
        assertTrue(envvars.isFirstElement(new EnvPair("var1", "val1")));
        assertFalse(envvars.isFirstElement(new EnvPair("var2", "val2")));
    }
    
    @Test
    public void testEqual() throws Exception {
        // Comparing with an object of another type gives false instead of throwing.
        assertFalse(envvars.equals("Test"));
        
        EnvironmentVariables expected = new EnvironmentVariables();
        expected.add("var1", "val1");
        expected.add("var2", "val2");
        
        // Two lists built separately with the same pairs in the same order are equal.
        assertEquals(expected, envvars);
        
        expected.add("val3", "val3");
        // One extra entry is enough to make them unequal.
        assertFalse(expected.equals(envvars));
    }
    
    @Test
    public void testCreateEnvPair() throws Exception {
        assertEquals(new EnvPair("first", "second"),
                EnvironmentVariables.createEnvPair("first", "second"));
        // A key containing '=' is rejected. The static factory signals this by returning null,
        // while the constructor in testEnvPair throws.
        assertNull(EnvironmentVariables.createEnvPair("foobar=", ""));
    }
    
    @Test
    public void testAdd() throws Exception {
        assertEquals(2, envvars.size());
        
        envvars.add("first", "second");
        assertEquals(3, envvars.size());
        // add reports the same rejection by returning false, while the valid add before it grew
        // the size from 2 to 3.
        assertFalse(envvars.add("foobar=", "val"));
    }
    
    /**
     * The test passes only if the final constructor call throws InvalidKeyException, so the
     * equality checks before it must all run without an exception.
     */
    @Test (expected=InvalidKeyException.class)
    public void testEnvPair() throws Exception {
        // test equal
        EnvPair p1 = new EnvPair("first", "second");
        assertFalse(p1.equals("Foo"));
        // A pair with the same key but a different value is unequal, so equality covers both key
        // and value.
        assertFalse(p1.equals(new EnvPair("first", "other")));
        assertFalse(p1.equals(new EnvPair("second", "other")));
        
        new EnvPair("foobar=", "");
    }

    @After
    public void tearDown() {
        envvars = null;
    }
}
