/*
 * Holds a user name, fixed at construction, as a Principal that can also be serialized; getName
 * returns exactly what was passed, null included.
 */
package com.brabelia.platform.security.api;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user a session belongs to.
 */
public class BrabeLiaPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public BrabeLiaPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
