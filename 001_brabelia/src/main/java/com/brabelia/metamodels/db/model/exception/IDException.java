package com.brabelia.metamodels.db.model.exception;

/**
 * Thrown when a repository ID cannot be made or found.
 */
public class IDException extends Exception {

    private static final long serialVersionUID = 1L;

    public IDException(String message) {
        super(message);
    }

    public IDException(Throwable cause) {
        super(cause);
    }

    /**
     * The cause comes first and the message second, the reverse of Exception's own order.
     */
    public IDException(Throwable cause, String message) {
        super(message, cause);
    }
}
