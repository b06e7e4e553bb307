package com.brabelia.core.util;

import java.util.ResourceBundle;

/**
 * A bundle of SQL texts, whose values are statement parameters (?).
 */
public class SqlResourceBundle {

    private final ResourceBundle bundle;

    public SqlResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        // Throws MissingResourceException when the key is not in the bundle.
        return bundle.getString(key);
    }
}
