/*
 * A checked exception that carries a message, a cause, or both, passed straight to Exception.
 */
package com.brabelia.common.application.exception;

/**
 * Thrown when an application cannot be started or stopped.
 */
public class ApplicationLifecycleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationLifecycleException(String message) {
        super(message);
    }

    public ApplicationLifecycleException(Throwable cause) {
        super(cause);
    }

    /**
     * The arguments are swapped to (message, cause) for the superclass constructor.
     */
    public ApplicationLifecycleException(Throwable cause, String message) {
        super(message, cause);
    }
}
