/*
 * Creates settings objects so callers depend only on ITestSuiteSettings, not on the internal
 * TestSuiteSettings class.
 */
package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.internal.suitesettings.TestSuiteSettings;

public class TestSuiteSettingsFactory {
    public static ITestSuiteSettings createTestSuiteSettings() {
        return new TestSuiteSettings();
    }    
}
