/*
 * STAND-IN. This is not the product's licence verifier, which can't be had here. It always
 * refuses: no licence loads, no product is licensed and no descriptor is given out. No key, licence
 * file or setting makes it pass.
 */
package com.brabelia.license;

import com.brabelia.license.exception.LicenseVerificationException;

/**
 * Stand-in for the licence verifier: every check fails.
 */
public final class LicenseChecker {

    /**
     * Receives the messages of the licence checker.
     */
    public interface Notifier {

        void showFailureMessage(String message);

        void showInfoMessage(String message);
    }

    private static final String NO_VERIFIER = "No licence can be verified: this build has no licence verifier."; //$NON-NLS-1$

    private static Notifier notifier;

    private LicenseChecker() {
    }

    /**
     * Sets the notifier that later messages go to, replacing any earlier one.
     */
    public static synchronized void registerNotifier(Notifier theNotifier) {
        notifier = theNotifier;
    }

    /**
     * Always fails: tells the registered notifier why, then throws.
     * @param classLoader the loader over the licence directory (not read)
     * @throws LicenseVerificationException always
     */
    public static void loadLicense(ClassLoader classLoader) throws LicenseVerificationException {
        Notifier current;
        synchronized (LicenseChecker.class) {
            current = notifier;
        }
        if (current != null) {
            current.showFailureMessage(NO_VERIFIER);
        }
        throw new LicenseVerificationException(NO_VERIFIER);
    }

    /**
     * @return false: no product is licensed
     */
    public static boolean hasValidProductLicense(String productName, String version) {
        return false;
    }

    /**
     * @return false: no product is licensed, for any number of units
     */
    public static boolean hasValidProductLicense(String productName, String version, int units) {
        return false;
    }

    /**
     * @return false: no product is licensed, with or without the IP check
     */
    public static boolean hasValidProductLicense(String productName, String version, boolean checkIP) {
        return false;
    }

    /**
     * @return null: no product is in a licence
     */
    public static LicenseDescriptor getLicenseDescriptor(String productName, String version) {
        return null;
    }

    /**
     * @return null: no product is in a licence
     */
    public static LicenseDescriptor getLicenseDescriptor(String productName, String version, String type, String ipAddress) {
        return null;
    }
}
