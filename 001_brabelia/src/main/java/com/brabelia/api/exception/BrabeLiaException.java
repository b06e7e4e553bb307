package com.brabelia.api.exception;

/**
 * The base of the checked exceptions of the platform's components.
 */
public class BrabeLiaException extends Exception {

    private static final long serialVersionUID = 1L;

    public BrabeLiaException(String message) {
        super(message);
    }

    public BrabeLiaException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the cause first, the reverse of the (message, cause) order passed to Exception.
     */
    public BrabeLiaException(Throwable cause, String message) {
        super(message, cause);
    }
}
