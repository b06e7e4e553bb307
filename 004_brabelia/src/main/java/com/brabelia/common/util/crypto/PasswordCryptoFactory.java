package com.brabelia.common.util.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Opens the keystore of the query home and hands its secret key to {@link CryptoUtil}.
 */
public final class PasswordCryptoFactory {

    /** System property naming the query home */
    private static final String QUERY_HOME = "query.home"; //$NON-NLS-1$

    /** Folder of the query home that holds the keystore */
    private static final String LIB_FOLDER = "lib"; //$NON-NLS-1$

    private static final String KEYSTORE_EXTENSION = ".keystore"; //$NON-NLS-1$

    private static final String KEYSTORE_TYPE = "PKCS12"; //$NON-NLS-1$

    /** Alias of the key entry, as given to KeystoreCreator when the keystore was made */
    private static final String KEY_ALIAS = "encrypt"; //$NON-NLS-1$

    private PasswordCryptoFactory() {
    }

    /**
     * Opens the keystore in <code>&lt;query.home&gt;/lib</code> (the one ".keystore" file that
     * MMShell creates there on its first start) and makes its "encrypt" key the key of
     * {@link CryptoUtil}.
     * @param encodedPassword the keystore password as {@link CryptoFactory#argle(char[])} encoded it
     * @throws CryptoException if the keystore cannot be found or opened, or has no such key
     */
    public static void init(char[] encodedPassword) throws CryptoException {
        char[] password;
        try {
            // The password is decoded before the file system is touched, so a badly encoded
            // password is reported first.
            password = CryptoFactory.unargle(encodedPassword);
        } catch (IllegalArgumentException e) {
            throw new CryptoException(e, "The keystore password is not encoded as expected: " + e.getMessage()); //$NON-NLS-1$
        }
        File keystoreFile = findKeystore();
        Key key;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            InputStream in = new FileInputStream(keystoreFile);
            try {
                // A wrong password fails here, reported as "Unable to open the keystore".
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            // The entry is read with the keystore password, because KeystoreCreator protects the
            // entry with that same password. A missing alias gives null.
            key = keyStore.getKey(KEY_ALIAS, password);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, "Unable to open the keystore " + keystoreFile + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException e) {
            throw new CryptoException(e, "Unable to open the keystore " + keystoreFile + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Null, from a missing alias, and a non-secret key both end here with the same message.
        if (!(key instanceof SecretKey)) {
            throw new CryptoException("The keystore " + keystoreFile + " holds no secret key named " + KEY_ALIAS); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The key of CryptoUtil is replaced only after every check has passed. Any failure leaves
        // the previous key in place.
        CryptoUtil.setKey((SecretKey)key);
    }

    private static File findKeystore() throws CryptoException {
        String queryHome = System.getProperty(QUERY_HOME);
        if (queryHome == null) {
            throw new CryptoException("The system property " + QUERY_HOME + " is not set."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        File lib = new File(queryHome, LIB_FOLDER);
        // Null when lib is missing or not a folder. That case falls through to the same "No
        // keystore" error as an empty folder.
        File[] files = lib.listFiles();
        if (files != null) {
            // listFiles returns files in no set order. Sorting makes the pick repeatable: with
            // "a.keystore" and "b.keystore" present, "a.keystore" is used.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                // A folder whose name ends in ".keystore" is skipped.
                if (files[i].isFile() && files[i].getName().endsWith(KEYSTORE_EXTENSION)) {
                    return files[i];
                }
            }
        }
        throw new CryptoException("No keystore in " + lib); //$NON-NLS-1$
    }
}
