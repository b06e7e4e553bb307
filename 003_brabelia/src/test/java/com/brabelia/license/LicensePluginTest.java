package com.brabelia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brabelia.license.launcher.LicenseLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the licence plug-in in Equinox through its launcher, one start a test, and reads what the
 * launcher and its listener print.
 */
public class LicensePluginTest {

    /**
     * A new folder for each test, so every test can name its folder "install".
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The thread's context class loader as the launcher left it. */
    private ClassLoader loaderAfter;

    /**
     * Captures what the launcher prints. System.out and the context class loader are put back even
     * if main throws.
     */
    private String launch(File install) throws Exception {
        PrintStream out = System.out;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            LicenseLauncher.main(new String[] {install.getPath(), "Sources", "5.0", "Connectors"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } finally {
            System.setOut(out);
            // Taken before the loader is put back, so a test can see what the launcher left.
            loaderAfter = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);
        }
        return bytes.toString();
    }

    /**
     * The files hold placeholder contents only, so the checker can never accept them.
     */
    private File licenceFolder(File install, boolean withCert) throws Exception {
        File dir = new File(install, "license"); //$NON-NLS-1$
        dir.mkdirs();
        Files.write(new File(dir, "BrabeLiaLicense.xml").toPath(), "<license/>".getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
        if (withCert) {
            Files.write(new File(dir, "brabelia.cert").toPath(), "cert".getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return dir;
    }

    /** With no licence folder the plug-in looks in its own folder, tells the listener, and throws. */
    @Test
    public void withoutLicenceFolderListenerGetsMissingFileAndCheckThrows() throws Exception {
        File install = tmp.newFolder("install"); //$NON-NLS-1$
        String printed = launch(install);
        String missing = "The licence file BrabeLiaLicense.xml was not found in " //$NON-NLS-1$
                         + new File(install, "eclipse/plugins/com.brabelia.license").getCanonicalPath(); //$NON-NLS-1$
        int relayed = printed.indexOf("listener: ERROR 102 " + missing); //$NON-NLS-1$
        assertTrue(printed, relayed >= 0);
        // The exception must come after the listener's message: the listener is told first.
        assertTrue(printed, printed.indexOf("checkLicense: org.eclipse.core.runtime.CoreException: " + missing) > relayed); //$NON-NLS-1$
    }

    /** Both files are handed to the checker, which refuses: every question is answered no. */
    @Test
    public void withBothFilesCheckerRefusesAndContextLoaderIsRestored() throws Exception {
        File install = tmp.newFolder("install"); //$NON-NLS-1$
        licenceFolder(install, true);
        String printed = launch(install);
        // The launcher must not leave its own URLClassLoader as the thread's context loader.
        assertFalse(loaderAfter instanceof URLClassLoader);
        assertTrue(printed, printed.contains("listener: ERROR 101 No licence can be verified")); //$NON-NLS-1$
        assertTrue(printed, printed.contains("checkLicense: org.eclipse.core.runtime.CoreException: " //$NON-NLS-1$
                                             + "There is no valid licence for Sources version 5.0.\n" //$NON-NLS-1$
                                             + "isProductLicensed: false\nisCapabilityLicensed: false\n" //$NON-NLS-1$
                                             + "getLicenseDescriptor: null\n")); //$NON-NLS-1$
    }

    /** Without the certificate: the listener is told, getLicenseDir names the licence folder, stop ends the listener. */
    @Test
    public void withoutCertificateLicenceDirIsNamedAndStopEndsListener() throws Exception {
        File install = tmp.newFolder("install"); //$NON-NLS-1$
        File dir = licenceFolder(install, false);
        String printed = launch(install);
        assertTrue(printed, printed.contains("listener: ERROR 103 The licence certificate brabelia.cert was not found")); //$NON-NLS-1$
        // getLicenseDir is the last call, and the listener's shutdown is the last line printed.
        assertTrue(printed, printed.endsWith("getLicenseDir: " + dir.getCanonicalPath() + "\nlistener: shut down\n")); //$NON-NLS-1$ //$NON-NLS-2$
        // Counts "shut down" as pieces minus one. The trailing "\n" keeps split from dropping the
        // last piece, which would make the count one too low.
        assertEquals(printed, 1, printed.split("shut down").length - 1); //$NON-NLS-1$
    }
}
