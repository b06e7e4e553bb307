package com.brabelia.common.id.dbid;

/**
 * Thrown when the database ID generator cannot hand out an ID.
 */
public class DBIDGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBIDGeneratorException(String message) {
        super(message);
    }

    public DBIDGeneratorException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the cause first, the reverse of the (message, cause) order passed on.
     */
    public DBIDGeneratorException(Throwable cause, String message) {
        super(message, cause);
    }
}
