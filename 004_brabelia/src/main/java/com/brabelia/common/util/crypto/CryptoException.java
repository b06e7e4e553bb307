package com.brabelia.common.util.crypto;

/**
 * Thrown when a value cannot be encrypted or decrypted, or the keystore cannot be made or read.
 */
public class CryptoException extends Exception {

    /**
     * Exceptions are Serializable, so a fixed version keeps serialized instances readable.
     */
    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    /**
     * The cause comes first here, the reverse of Exception's own constructor order.
     */
    public CryptoException(Throwable cause, String message) {
        super(message, cause);
    }
}
