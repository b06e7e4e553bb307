package com.brabelia.api.exception;

/**
 * Thrown, or handed back in a reply, when the query engine fails for a reason the caller did not
 * have to foresee.
 */
public class BrabeLiaRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it. It carries only a message.
     */
    public BrabeLiaRuntimeException(String message) {
        super(message);
    }
}
