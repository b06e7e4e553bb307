package com.brabelia.jdbc.base;

/**
 * Tells which build of the drivers this is.
 */
public class BaseClassUtility {

    /**
     * Returns true: this build offers the options that the compatibility test suite does not
     * allow (DB2's batchPerformanceWorkaround, withholdcursors, sendStreamAsBlob).
     */
    public static boolean exposeCtsIncompatibleOptions() {
        // A constant rather than a setting, so changing which options this build offers means
        // changing this line.
        return true;
    }

    /**
     * Returns false: this build is not the one branded for another vendor, so the drivers report
     * their own product information.
     */
    public static boolean isBrandedSunDriver() {
        return false;
    }
}
