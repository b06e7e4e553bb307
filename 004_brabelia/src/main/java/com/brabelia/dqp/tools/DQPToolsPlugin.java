package com.brabelia.dqp.tools;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.util.PluginUtilImpl;

import java.util.ResourceBundle;

/**
 * The plugin of the MMShell tools: its messages are in the bundle com.brabelia.dqp.tools.i18n.
 */
public class DQPToolsPlugin {

    public static final String PLUGIN_ID = "com.brabelia.dqp.tools"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = PLUGIN_ID + ".i18n"; //$NON-NLS-1$

    /**
     * The bundle is loaded when the class is initialised. If it is missing,
     * MissingResourceException stops the class from loading at all.
     */
    public static final PluginUtil UTIL = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));
}
