package com.brabelia.common.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts values, such as the masked properties of connector bindings, with the
 * secret key that {@link PasswordCryptoFactory#init(char[])} takes from the keystore. An encrypted
 * value is the Base64 text of a random 12-byte IV followed by the AES/GCM cipher text of the value's
 * UTF-8 bytes.
 */
public final class CryptoUtil {

    /**
     * GCM authenticates as well as encrypts, so a changed value or a wrong key fails in doFinal
     * instead of yielding garbage. As a stream mode it needs no padding.
     */
    private static final String CIPHER = "AES/GCM/NoPadding"; //$NON-NLS-1$
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag. A 5-byte value becomes 12 + 5 + 16 = 33 bytes, which is 44
     * Base64 characters.
     */
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * One shared generator gives each value a fresh IV. GCM must never use the same IV twice with
     * one key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null until setKey runs, which only happens once a keystore has been opened. It is read and
     * written only under the class lock.
     */
    private static SecretKey key;

    private CryptoUtil() {
    }

    /**
     * Makes sure the JDK's crypto provider offers the cipher used here; the JDK's providers need no
     * registering.
     * @throws CryptoException if the cipher is not available
     */
    public static void initJCEProvider() throws CryptoException {
        try {
            // Only asks for the transformation, to learn whether it exists. The instance is thrown
            // away.
            Cipher.getInstance(CIPHER);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, "The cipher " + CIPHER + " is not available: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Sets the key that values are encrypted and decrypted with.
     */
    static synchronized void setKey(SecretKey secretKey) {
        key = secretKey;
    }

    /**
     * Synchronized like setKey, so a key set on one thread is seen by the others.
     */
    private static synchronized SecretKey getKey() throws CryptoException {
        if (key == null) {
            throw new CryptoException("No encryption key: the keystore has not been opened."); //$NON-NLS-1$
        }
        return key;
    }

    /**
     * @param clearText the value to encrypt
     * @return the encrypted value as Base64 text
     * @throws CryptoException if there is no key or the cipher fails
     */
    public static char[] stringEncrypt(char[] clearText) throws CryptoException {
        SecretKey secretKey = getKey();
        byte[] clearBytes = new String(clearText).getBytes(StandardCharsets.UTF_8);
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            // A new Cipher is made on every call. Cipher instances are not thread-safe, and GCM
            // will not encrypt twice with one key and IV on the same instance.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(clearBytes);
            byte[] all = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, all, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(all).toCharArray();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, "Unable to encrypt the value: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * @param cipherText a value returned by {@link #stringEncrypt(char[])}
     * @return the value that was encrypted
     * @throws CryptoException if there is no key, or the text was not encrypted with this key
     */
    public static char[] stringDecrypt(char[] cipherText) throws CryptoException {
        SecretKey secretKey = getKey();
        byte[] all;
        try {
            all = Base64.getDecoder().decode(new String(cipherText));
        } catch (IllegalArgumentException e) {
            throw new CryptoException(e, "The value is not an encrypted value: " + e.getMessage()); //$NON-NLS-1$
        }
        // Only a value too short to hold the IV is caught here. Anything shorter than the tag
        // fails later in doFinal.
        if (all.length < IV_LENGTH) {
            throw new CryptoException("The value is not an encrypted value: it is too short."); //$NON-NLS-1$
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 12 bytes are the IV. The rest is cipher text plus tag, as stringEncrypt
            // lays it out.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, all, 0, IV_LENGTH));
            byte[] clearBytes = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(clearBytes, StandardCharsets.UTF_8).toCharArray();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, "Unable to decrypt the value: " + e.getMessage()); //$NON-NLS-1$
        }
    }
}
