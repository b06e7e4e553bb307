package com.brabelia.common.lob;

import java.io.Serializable;

/**
 * The handle of a large value (BLOB or CLOB) that the server keeps: a client reads the value by
 * sending its handle back in value requests.
 */
public class ValueID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public ValueID(String id) {
        this.id = id;
    }

    /**
     * Handles are equal when their id strings are, so a handle sent back finds the value kept
     * under it.
     */
    public boolean equals(Object obj) {
        return obj instanceof ValueID && ((ValueID)obj).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
