package com.brabelia.metabase.repository;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.util.PluginUtilImpl;

import java.util.ResourceBundle;

/**
 * The repository plugin: the repository commands read their messages and log through its <code>Util</code>.
 */
public class RepositoryPlugin {

    public static final String PLUGIN_ID = "com.brabelia.metabase.repository"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = PLUGIN_ID + ".i18n"; //$NON-NLS-1$

    /**
     * getBundle runs when the class is first used; a missing i18n bundle throws
     * MissingResourceException and the class fails to initialize.
     */
    public static final PluginUtil Util = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));
}
