package com.cyvafen.squish.internal.runner;

import java.util.ResourceBundle;

/** Translatable messages of this package, read from messages.properties beside this class. */
public class Messages {
    private static final String BUNDLE_NAME = "com.cyvafen.squish.internal.runner.messages"; //$NON-NLS-1$

    /**
     * A missing bundle makes class initialisation fail, so every getString call of this package
     * fails with it.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Key lookup and the handling of unknown keys are left to the shared util Messages.
     */
    public static String getString(String key) {
        return com.cyvafen.squish.util.Messages.getString(RESOURCE_BUNDLE, key);
    }
}
