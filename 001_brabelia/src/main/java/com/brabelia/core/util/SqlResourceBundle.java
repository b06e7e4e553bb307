package com.brabelia.core.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A bundle of SQL texts. getString(key, values) puts each value in place of its {n} as an SQL
 * literal: null as NULL, a number as its digits, anything else as a quoted string with its
 * quotes doubled.
 */
public class SqlResourceBundle {

    private final ResourceBundle bundle;

    public SqlResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public String getString(String key, Object[] values) {
        Object[] literals = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                literals[i] = "NULL"; //$NON-NLS-1$
            } else if (values[i] instanceof Number) {
                literals[i] = values[i].toString();
            } else {
                literals[i] = '\'' + values[i].toString().replace("'", "''") + '\''; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return MessageFormat.format(bundle.getString(key), literals);
    }
}
