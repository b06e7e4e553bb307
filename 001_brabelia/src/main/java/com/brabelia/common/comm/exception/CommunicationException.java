package com.brabelia.common.comm.exception;

/**
 * Thrown when a message cannot be delivered to a client.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the cause first, the reverse of the (message, cause) order passed on.
     */
    public CommunicationException(Throwable cause, String message) {
        super(message, cause);
    }
}
