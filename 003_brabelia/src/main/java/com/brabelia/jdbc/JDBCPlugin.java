package com.brabelia.jdbc;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.util.PluginUtilImpl;

import java.util.ResourceBundle;

/**
 * The plugin of the query engine's JDBC driver: its messages are in the bundle
 * com.brabelia.jdbc.i18n.
 */
public class JDBCPlugin {

    public static final String PLUGIN_ID = "com.brabelia.jdbc"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = PLUGIN_ID + ".i18n"; //$NON-NLS-1$

    /**
     * The bundle is loaded when the class initializes, so a missing i18n bundle leaves the whole
     * class unusable, not just one message.
     */
    public static final PluginUtil Util = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));
}
