package com.brabelia.platform.security.api;

import java.io.Serializable;

/**
 * What a user signs in with, such as a password.
 */
public class Credentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final char[] credentials;

    public Credentials(char[] credentials) {
        // The array is kept, not copied, so clearing it afterwards clears this too.
        this.credentials = credentials;
    }
}
