package com.brabelia.core.log;

/**
 * Receives log messages at a severity level (the IStatus severities: 0 OK, 1 INFO, 2 WARNING, 4 ERROR).
 */
public interface Logger {

    void log(int severity, String message);

    /**
     * Like the two-argument form, with a throwable attached to the message.
     */
    void log(int severity, Throwable t, String message);
}
