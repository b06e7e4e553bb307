package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * Thrown when a parsed command names what the metadata of its VDB does not hold.
 */
public class QueryResolverException extends BrabeLiaComponentException {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, and it carries only a message, with no cause.
     */
    public QueryResolverException(String message) {
        super(message);
    }
}
