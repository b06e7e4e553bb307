package com.brabelia.util;

/**
 * Debug checks of the drivers, in force only when Java assertions are enabled.
 */
public class UtilDebug {

    public static void assert_(String message, boolean condition) {
        // With assertions off, the JVM default, this does nothing and a false condition passes
        // unnoticed.
        assert condition : message;
    }
}
