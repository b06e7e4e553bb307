package com.brabelia.api.exception;

/**
 * Thrown when a component of the query engine cannot do what it was asked.
 */
public class BrabeLiaComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    public BrabeLiaComponentException(String message) {
        super(message);
    }

    /**
     * The cause comes first, unlike Exception's own (message, cause) constructor.
     */
    public BrabeLiaComponentException(Throwable cause, String message) {
        super(message, cause);
    }
}
