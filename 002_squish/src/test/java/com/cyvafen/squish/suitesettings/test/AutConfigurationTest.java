/*
 * Tests AutConfiguration as a view over a SuiteConfSettings store, where entries written through
 * the configuration are checked both through its own getters and through the raw store. Legacy
 * WRAPPERS values placed in the store beforehand are checked to surface as the current toolkit
 * wrapper. Each test builds its own store, so entries never leak between tests.
 */
package com.cyvafen.squish.suitesettings.test;

import com.cyvafen.squish.internal.suitesettings.SuiteConfSettings;
import com.cyvafen.squish.model.suitesettings.AutConfiguration;
import com.cyvafen.squish.model.suitesettings.IAutConfiguration;
import com.cyvafen.squish.model.suitesettings.ToolkitWrappers;
import com.cyvafen.squish.util.NoSuchKeyException;

import java.util.Arrays;

import junit.framework.Assert;
import junit.framework.TestCase;

public class AutConfigurationTest extends TestCase {
    public void testSetAndroidPackageAndActivity() throws NoSuchKeyException {
        SuiteConfSettings scs = new SuiteConfSettings();
        IAutConfiguration aut = new AutConfiguration(scs);
        aut.setAndroidPackage("com.example.test");
        aut.setAndroidActivity("Test");
        Assert.assertEquals("com.example.test", aut.getAndroidPackage(false));
        Assert.assertEquals("Test", aut.getAndroidActivity(false));
        // Package and activity share the single AUT entry, joined by a slash: "com.example.test"
        // and "Test" give "com.example.test/Test".
        Assert.assertEquals("com.example.test/Test", scs.getEntry("AUT"));
        aut.setAndroidActivity("");
        // An empty activity drops the slash as well, leaving only the package in AUT.
        Assert.assertEquals("com.example.test", scs.getEntry("AUT"));
        aut.setAndroidPackage("");
        // With both parts empty, the AUT entry is an empty string rather than a lone slash.
        Assert.assertEquals("", scs.getEntry("AUT"));
    }

    public void testOldWrappers() throws Exception {
        SuiteConfSettings scs = new SuiteConfSettings();
        // The entry is written to the store before the AutConfiguration is built around it, and
        // "SWT" is expected to come back as the Java wrapper with no additional wrappers.
        scs.setEntry("WRAPPERS", "SWT");

        IAutConfiguration aut =  new AutConfiguration(scs);
        assertEquals(
            Arrays.asList( ToolkitWrappers.Java ),
            aut.getToolkitWrappers()
        );
        assertEquals(0, aut.getAdditionalWrappers().size());

        scs.setEntry("WRAPPERS", "AWT");
        // A new configuration is built after the entry changes, and "AWT" is expected to map to
        // Java in the same way.
        aut =  new AutConfiguration(scs);
        assertEquals(
            Arrays.asList( ToolkitWrappers.Java ),
            aut.getToolkitWrappers()
        );
        assertEquals(0, aut.getAdditionalWrappers().size());
    }

}
