/*
 * A checked exception for a repository command that cannot run, carrying a message and optionally
 * the cause.
 */
package com.brabelia.metabase.repository;

/**
 * Thrown when a repository command cannot run.
 */
public class MetabaseCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetabaseCoreException(String message) {
        super(message);
    }

    /**
     * The cause comes first here, the reverse of the order that Exception's own constructor takes.
     */
    public MetabaseCoreException(Throwable cause, String message) {
        super(message, cause);
    }
}
