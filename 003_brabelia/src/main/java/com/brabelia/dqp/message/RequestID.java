package com.brabelia.dqp.message;

import java.io.Serializable;

/**
 * The id of a client's request to the query engine.
 */
public class RequestID implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * equals is Object's, so only the same instance compares equal.
     */
    private final long id;

    public RequestID(long id) {
        this.id = id;
    }

    public String toString() {
        return String.valueOf(id);
    }
}
