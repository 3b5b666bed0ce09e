package com.cyvafen.squish.runner;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for holding various runners launch configurations.
 * Only configurations which have been set via {@link #setXyz()} will be
 * transported to the runner. Also, the config setter usually take whatever is
 * set in via {@code -config} commandline and it is in the runner to decide
 * whether such a key handed over for him or not.
 *
 * Such a key looks like {@code key=value}.
 */
public class RunnerConfig {
    /**
     * Empty string means "not set"; hasAndroidDevice compares against it, so a device named ""
     * counts as unset.
     */
    private static final String UNSET = "";
    private static final String CONFIG_KEY_ANDROID_DEVICE = "android.device";
    private static final String CONFIG_KEY_SCENARIO_BY_INDEX = "bdd.scenario_by_index";

    private String androidDevice;
    private int scenarioByIndex;

    public RunnerConfig() {
        androidDevice = UNSET;
        // -1 is the "no scenario" marker checked by hasScenarioByIndex.
        scenarioByIndex = -1;
    }

    /**
     * Used android device on which test are run, format is dependent on the device.
     */
    public void setAndroidDevice(String v) {
        // Null is rejected so that getAndroidDevice never returns null; callers use the empty
        // string to clear it.
        if (v == null) {
            throw new IllegalArgumentException();
        }
        androidDevice = v;
    }

    public String getAndroidDevice() {
        return androidDevice;
    }

    public boolean hasAndroidDevice() {
        return !UNSET.equals(androidDevice);
    }

    /**
     * Selects the idx-th registered scenario for testing.
     * @param v 0-based index pointing to a registered scenario
     */
    public void setScenarioByIndex(int v) {
        // No range check; any negative value other than -1 is kept and reported as set.
        scenarioByIndex = v;
    }

    /**
     * Always returns text, "-1" when unset, so asMap can store it.
     */
    public String getScenarioByIndex() {
        return String.valueOf(scenarioByIndex);
    }

    public boolean hasScenarioByIndex() {
        return scenarioByIndex != -1;
    }

    /**
     * Both keys are always written, even when unset, as "" and "-1"; fromMap restores them to the
     * same unset state.
     */
    public Map<String, String> asMap() {
        HashMap<String, String> out = new HashMap<String, String>();
        out.put(CONFIG_KEY_ANDROID_DEVICE, getAndroidDevice());
        out.put(CONFIG_KEY_SCENARIO_BY_INDEX, getScenarioByIndex());
        return out;
    }

    /**
     * Missing keys leave current values untouched. A non-numeric scenario value throws
     * NumberFormatException, and a null device value throws IllegalArgumentException.
     */
    public void fromMap(Map<String, String> in) {
        if (in.containsKey(CONFIG_KEY_ANDROID_DEVICE)) setAndroidDevice(in.get(CONFIG_KEY_ANDROID_DEVICE));
        if (in.containsKey(CONFIG_KEY_SCENARIO_BY_INDEX)) setScenarioByIndex(Integer.valueOf(in.get(CONFIG_KEY_SCENARIO_BY_INDEX)));
    }
}
