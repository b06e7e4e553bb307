/*
 * A checked exception that carries a message, a cause, or both, each handed to Exception
 * unchanged.
 */
package com.brabelia.common.application.exception;

/**
 * Thrown when an application cannot be initialized.
 */
public class ApplicationInitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationInitializationException(String message) {
        super(message);
    }

    public ApplicationInitializationException(Throwable cause) {
        super(cause);
    }

    /**
     * The cause comes first here but is passed to Exception in the order (message, cause).
     */
    public ApplicationInitializationException(Throwable cause, String message) {
        super(message, cause);
    }
}
