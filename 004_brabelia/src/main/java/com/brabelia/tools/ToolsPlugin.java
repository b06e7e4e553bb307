package com.brabelia.tools;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.util.PluginUtilImpl;

import java.util.ResourceBundle;

/**
 * The tools plugin: the tool shell and its commands read their messages and command words
 * through its <code>Util</code>.
 */
public class ToolsPlugin {

    public static final String PLUGIN_ID = "com.brabelia.tools"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = PLUGIN_ID + ".i18n"; //$NON-NLS-1$

    /**
     * The bundle is loaded when the class is first used; if it is missing, getBundle throws and
     * the class cannot initialize.
     */
    public static final PluginUtil Util = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));
}
