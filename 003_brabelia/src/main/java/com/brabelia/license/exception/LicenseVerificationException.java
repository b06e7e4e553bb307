package com.brabelia.license.exception;

/**
 * Thrown when a licence cannot be loaded or verified.
 */
public class LicenseVerificationException extends Exception {

    /**
     * Serialized instances stay compatible while this stays 1.
     */
    private static final long serialVersionUID = 1L;

    public LicenseVerificationException(String message) {
        super(message);
    }
}
