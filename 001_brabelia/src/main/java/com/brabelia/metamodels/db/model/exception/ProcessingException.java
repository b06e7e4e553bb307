package com.brabelia.metamodels.db.model.exception;

/**
 * Thrown when a request of the shredder cannot be processed.
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }

    /**
     * Note the order: the cause comes before the message, unlike Exception(String, Throwable).
     */
    public ProcessingException(Throwable cause, String message) {
        super(message, cause);
    }
}
