package com.brabelia.core;

import com.brabelia.core.log.Logger;

import org.eclipse.core.runtime.IStatus;

/**
 * Message lookup and logging for one plugin: each plugin's <code>Util</code> is one of these.
 */
public interface PluginUtil extends Logger {

    /**
     * Returns the text of the key in the plugin's message bundle, with the parameters put in
     * place of {0}, {1}, ...
     */
    String getString(String key, Object... parameters);

    /**
     * In PluginUtilImpl, a Throwable is logged as an error and a plain message as information.
     */
    void log(IStatus status);

    void log(Throwable t);

    void log(String message);
}
