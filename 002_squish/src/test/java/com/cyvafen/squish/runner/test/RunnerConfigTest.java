/*
 * Checks RunnerConfig's Android device setting. An empty string counts as no device, null is
 * rejected with IllegalArgumentException, and a round trip through asMap and fromMap keeps both
 * the empty and the set case.
 */
package com.cyvafen.squish.runner.test;

import com.cyvafen.squish.runner.RunnerConfig;

import java.util.Map;

import junit.framework.Assert;

import org.junit.Test;

public class RunnerConfigTest {

    @Test
    public void testAndroidDeviceConfig() {
        RunnerConfig c = new RunnerConfig();

        Assert.assertEquals(false, c.hasAndroidDevice());

        // An empty name is treated the same as an unset device.
        c.setAndroidDevice("");
        Assert.assertEquals(false, c.hasAndroidDevice());

        c.setAndroidDevice("emulator-5554");
        Assert.assertEquals(true, c.hasAndroidDevice());
        Assert.assertEquals("emulator-5554", c.getAndroidDevice());
    }

    @Test(expected=IllegalArgumentException.class)
    public void testSettingAndroidDeviceToNullThrowsException() {
        RunnerConfig c = new RunnerConfig();
        c.setAndroidDevice(null);
    }

    @Test
    public void testFromToMap() {
        RunnerConfig c = new RunnerConfig();

        // The round trip must keep the empty value as meaning no device.
        c.setAndroidDevice("");
        Map<String, String> m = c.asMap();

        RunnerConfig c2 = new RunnerConfig();
        c2.fromMap(m);

        Assert.assertEquals(false, c2.hasAndroidDevice());

        c = new RunnerConfig();
        // A real device name must survive the map round trip unchanged.
        c.setAndroidDevice("emulator-5554");
        m = c.asMap();

        c2 = new RunnerConfig();
        c2.fromMap(m);

        Assert.assertEquals(true, c2.hasAndroidDevice());
        Assert.assertEquals("emulator-5554", c2.getAndroidDevice());
    }
}
