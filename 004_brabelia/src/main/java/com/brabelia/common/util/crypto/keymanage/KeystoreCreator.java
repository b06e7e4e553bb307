package com.brabelia.common.util.crypto.keymanage;

import com.brabelia.common.util.crypto.CryptoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Creates the keystore that holds the secret key masked values are encrypted with.
 */
public final class KeystoreCreator {

    private static final String KEYSTORE_TYPE = "PKCS12"; //$NON-NLS-1$
    private static final String KEY_ALGORITHM = "AES"; //$NON-NLS-1$
    private static final int KEY_SIZE = 256;
    private static final String PROTECTION_ALGORITHM = "PBEWithHmacSHA256AndAES_256"; //$NON-NLS-1$
    private static final int SALT_LENGTH = 16;

    private KeystoreCreator() {
    }

    /**
     * Writes a new PKCS12 keystore holding one new random AES key. An existing file is replaced, and
     * a missing folder is created.
     * @param path the keystore file
     * @param password the password of the keystore and of its key entry
     * @param alias the name of the key entry
     * @param iterationCount the iteration count of the password-based encryption that protects the
     * key entry. The callers' password is random rather than chosen by a person, so a small count
     * is enough.
     * @throws CryptoException if the key or the keystore cannot be made or written
     */
    public static void createKeyStore(String path, char[] password, String alias, int iterationCount) throws CryptoException {
        File file = new File(path);
        try {
            KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
            generator.init(KEY_SIZE);
            byte[] salt = new byte[SALT_LENGTH];
            // A new salt for each keystore, so the same password gives a different protection key
            // each time.
            new SecureRandom().nextBytes(salt);
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // Loading null creates an empty keystore. A KeyStore must be loaded before setEntry
            // will accept an entry.
            keyStore.load(null, null);
            // The entry gets its own PBE protection with this salt and count. The same password
            // also protects the whole store in store().
            keyStore.setEntry(alias,
                              new KeyStore.SecretKeyEntry(generator.generateKey()),
                              new KeyStore.PasswordProtection(password, PROTECTION_ALGORITHM, new PBEParameterSpec(salt, iterationCount)));
            // getAbsoluteFile is needed because a bare relative name such as "x.keystore" has no
            // parent, and getParentFile would return null.
            File folder = file.getAbsoluteFile().getParentFile();
            if (!folder.exists()) {
                // If mkdirs fails, the problem surfaces as an IOException when the file is opened.
                folder.mkdirs();
            }
            // The file is opened, and an existing keystore truncated, only after the key and entry
            // have been made. A failure before this point leaves the old file as it was.
            OutputStream out = new FileOutputStream(file);
            try {
                keyStore.store(out, password);
            } finally {
                out.close();
            }
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, "Unable to create the keystore " + path + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException e) {
            throw new CryptoException(e, "Unable to create the keystore " + path + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
