package com.brabelia.common.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brabelia.common.util.crypto.keymanage.KeystoreCreator;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {

    /**
     * The argled password is written under this key, and init reads it back through Properties.
     */
    private static final String PWD_PROPERTY = "brabelia.security.password.PasswordKeyStore"; //$NON-NLS-1$

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldQueryHome;

    @Before
    public void saveQueryHome() {
        // query.home is a JVM-wide property. It is restored after each test so one test's home
        // does not leak into the next.
        oldQueryHome = System.getProperty("query.home"); //$NON-NLS-1$
    }

    @After
    public void restoreQueryHome() {
        // If the property was unset before the test, it is cleared rather than set to null.
        if (oldQueryHome == null) {
            System.clearProperty("query.home"); //$NON-NLS-1$
        } else {
            System.setProperty("query.home", oldQueryHome); //$NON-NLS-1$
        }
    }

    /**
     * Makes a query home with a keystore as MMShell's first start does, and returns the password
     * line it writes into mm.properties.
     */
    private String createQueryHome(String name, String password) throws Exception {
        File home = tmp.newFolder(name);
        CryptoUtil.initJCEProvider();
        // The keystore lies at lib/test.keystore under the home, where it is found once init
        // points query.home at that home.
        KeystoreCreator.createKeyStore(new File(home, "lib/test.keystore").getAbsolutePath(), password.toCharArray(), "encrypt", 45); //$NON-NLS-1$ //$NON-NLS-2$
        return PWD_PROPERTY + '=' + new String(CryptoFactory.argle(password.toCharArray()));
    }

    /** Opens the query home's keystore with the password read back from its mm.properties line. */
    private void init(String name, String propertiesLine) throws Exception {
        System.setProperty("query.home", new File(tmp.getRoot(), name).getPath()); //$NON-NLS-1$
        Properties props = new Properties();
        // Properties.load parses the line as mm.properties would be parsed, so any escaping in the
        // argled text is undone as it would be at a real start.
        props.load(new StringReader(propertiesLine));
        PasswordCryptoFactory.init(props.getProperty(PWD_PROPERTY).toCharArray());
    }

    @Test
    public void testMaskedValueIsStoredEncryptedAndReadBack() throws Exception {
        init("home", createQueryHome("home", "-5012345678901234567")); //$NON-NLS-1$ //$NON-NLS-2$
        char[] stored = CryptoUtil.stringEncrypt("s3cret".toCharArray()); //$NON-NLS-1$
        // The stored form must differ from the plain text.
        assertFalse("s3cret".equals(new String(stored))); //$NON-NLS-1$
        assertEquals("s3cret", new String(CryptoUtil.stringDecrypt(stored))); //$NON-NLS-1$
        try {
            // Text that was never encrypted throws CryptoException instead of coming back
            // unchanged.
            CryptoUtil.stringDecrypt("s3cret".toCharArray()); //$NON-NLS-1$
            fail("a value that was never encrypted must be refused"); //$NON-NLS-1$
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void testArgledPasswordOpensTheKeystoreAgain() throws Exception {
        String firstLine = createQueryHome("first", "1234567890123"); //$NON-NLS-1$ //$NON-NLS-2$
        assertFalse(firstLine.endsWith("1234567890123")); //$NON-NLS-1$
        init("first", firstLine); //$NON-NLS-1$
        char[] stored = CryptoUtil.stringEncrypt("pw".toCharArray()); //$NON-NLS-1$

        // Another keystore has another key, which cannot read the value.
        init("second", createQueryHome("second", "-98765")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try {
            CryptoUtil.stringDecrypt(stored);
            fail("a value encrypted with another key must be refused"); //$NON-NLS-1$
        } catch (CryptoException expected) {
        }

        // As at a restart: the first keystore, opened again from its mm.properties line, gives back its key.
        init("first", firstLine); //$NON-NLS-1$
        assertEquals("pw", new String(CryptoUtil.stringDecrypt(stored))); //$NON-NLS-1$

        // The raw password is not what init takes.
        try {
            // init takes only the argled form. The raw password throws CryptoException.
            init("first", PWD_PROPERTY + "=1234567890123"); //$NON-NLS-1$ //$NON-NLS-2$
            fail("the raw password must not open the keystore"); //$NON-NLS-1$
        } catch (CryptoException expected) {
        }
    }
}
