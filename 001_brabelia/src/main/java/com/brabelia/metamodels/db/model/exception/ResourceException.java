package com.brabelia.metamodels.db.model.exception;

/**
 * Thrown when a resource of the shredder, such as a connection, cannot be had.
 */
public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(Throwable cause) {
        super(cause);
    }

    /**
     * The cause comes first, then the message, the reverse of the order in Exception's
     * constructor.
     */
    public ResourceException(Throwable cause, String message) {
        super(message, cause);
    }
}
