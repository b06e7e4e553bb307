/*
 * A serializable session identifier whose equality, hash and string form all use only the numeric
 * id.
 */
package com.brabelia.platform.security.api;

import java.io.Serializable;

/**
 * Identifies a session of the platform.
 */
public class BrabeLiaSessionID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String userName;

    public BrabeLiaSessionID(long id, String userName) {
        this.id = id;
        this.userName = userName;
    }

    public boolean equals(Object obj) {
        // The user name is ignored, so IDs with equal id values but different user names are
        // equal.
        return obj instanceof BrabeLiaSessionID && ((BrabeLiaSessionID)obj).id == id;
    }

    public int hashCode() {
        return Long.hashCode(id);
    }

    public String toString() {
        return String.valueOf(id);
    }
}
