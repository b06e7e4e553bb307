package com.brabelia.metamodels.db.model;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.util.PluginUtilImpl;

import java.util.ResourceBundle;

/**
 * The model shredder plugin: the shredder's classes read their messages and log through its <code>Util</code>.
 */
public class DBModelPlugin {

    public static final String PLUGIN_ID = "com.brabelia.metamodels.db.model"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = PLUGIN_ID + ".i18n"; //$NON-NLS-1$

    /**
     * The bundle is loaded when this class initializes, so a missing bundle fails class loading
     * rather than a later lookup.
     */
    public static final PluginUtil Util = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));
}
