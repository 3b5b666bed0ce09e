package com.cyvafen.squish.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translatable messages of this package, read from messages.properties beside this class. */
public class Messages {
    private static final String BUNDLE_NAME = "com.cyvafen.squish.util.messages"; //$NON-NLS-1$

    /**
     * Loaded once, when the class is first initialised; a missing bundle file makes that first use
     * fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        return getString(RESOURCE_BUNDLE, key);
    }

    /**
     * The text of key in bundle; a missing key gives "!key!" instead of throwing, as some keys are
     * read in enum initialisers. Every package's Messages looks its keys up here.
     */
    public static String getString(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key "x.y" yields "!x.y!", so the gap shows in the text instead of failing
            // an enum initialiser.
            return '!' + key + '!';
        }
    }
}
