package com.brabelia.common.comm.platform;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.util.PluginUtilImpl;

import java.util.ResourceBundle;

/**
 * The communication platform plugin: message receivers read their messages and log through its <code>Util</code>.
 */
public class CommPlatformPlugin {

    public static final String PLUGIN_ID = "com.brabelia.common.comm.platform"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = PLUGIN_ID + ".i18n"; //$NON-NLS-1$

    /**
     * Built when the class initializes. If the i18n bundle is missing, getBundle throws
     * MissingResourceException and the class fails to load.
     */
    public static final PluginUtil Util = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));
}
