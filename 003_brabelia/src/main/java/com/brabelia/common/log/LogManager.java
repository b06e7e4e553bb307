package com.brabelia.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the platform's components: each message is logged under the context (the component)
 * that writes it.
 */
public final class LogManager {

    private LogManager() {
    }

    public static void logError(String context, String message) {
        logError(context, null, message);
    }

    public static void logError(String context, Throwable e, String message) {
        // The logger is named by the context. A null throwable logs the message without a stack
        // trace.
        Logger.getLogger(context).log(Level.SEVERE, message, e);
    }
}
