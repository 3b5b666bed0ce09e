package com.cyvafen.squish.model.objectmap;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translatable messages of this package, read from messages.properties beside this class. */
public class Messages {
    private static final String BUNDLE_NAME = "com.cyvafen.squish.model.objectmap.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
