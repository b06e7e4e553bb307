package com.brabelia.api.exception.query;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * Thrown when the text of a command cannot be parsed.
 */
public class QueryParserException extends BrabeLiaComponentException {

    private static final long serialVersionUID = 1L;

    /**
     * A BrabeLiaComponentException, so handlers of that type catch it too.
     */
    public QueryParserException(String message) {
        super(message);
    }
}
