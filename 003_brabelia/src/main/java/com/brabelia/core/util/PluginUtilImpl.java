/*
 * Implements PluginUtil for one plugin. getString looks keys up in the given bundle and formats
 * them; every log overload builds an IStatus tagged with pluginId and ends in log(IStatus). Output
 * goes to standard error until initializePlatformLogger hands over the plugin's own log.
 */
package com.brabelia.core.util;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.brabelia.core.PluginUtil;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * The PluginUtil of a plugin: reads its messages from its resource bundle, and logs to the platform's
 * log once the plugin has started, to standard error before that.
 */
public class PluginUtilImpl implements PluginUtil {

    private final String pluginId;
    private final String bundleName;
    private final ResourceBundle bundle;
    /**
     * Null until initializePlatformLogger runs, which is why log(IStatus) falls back to standard
     * error.
     */
    private ILog platformLog;

    public PluginUtilImpl(String pluginId, String bundleName, ResourceBundle bundle) {
        this.pluginId = pluginId;
        this.bundleName = bundleName;
        this.bundle = bundle;
    }

    public void initializePlatformLogger(Plugin plugin) {
        this.platformLog = plugin.getLog();
    }

    public String getString(String key, Object... parameters) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields a placeholder naming the key and the bundle, instead of
            // throwing.
            return "<Missing message for key \"" + key + "\" in: " + bundleName + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // Without parameters the text is returned raw, so quotes and braces are left alone. With
        // parameters MessageFormat applies: "Hello {0}" with "ann" gives "Hello ann", and a lone
        // single quote is consumed.
        if (parameters == null || parameters.length == 0) {
            return text;
        }
        return MessageFormat.format(text, parameters);
    }

    public void log(IStatus status) {
        if (platformLog != null) {
            platformLog.log(status);
            return;
        }
        PrintStream err = System.err;
        err.println(pluginId + ": " + status.getMessage()); //$NON-NLS-1$
        if (status.getException() != null) {
            status.getException().printStackTrace(err);
        }
    }

    public void log(Throwable t) {
        // getMessage may return null; the overload below turns that into an empty message.
        log(IStatus.ERROR, t, t.getMessage());
    }

    public void log(String message) {
        log(IStatus.INFO, message);
    }

    public void log(int severity, String message) {
        log(severity, null, message);
    }

    public void log(int severity, Throwable t, String message) {
        // Every status gets code 0, and a null message is replaced by "".
        log(new Status(severity, pluginId, 0, message == null ? "" : message, t)); //$NON-NLS-1$
    }
}
