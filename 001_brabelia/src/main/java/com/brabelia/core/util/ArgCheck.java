package com.brabelia.core.util;

/**
 * Checks of method arguments.
 */
public final class ArgCheck {

    private ArgCheck() {
    }

    /**
     * @throws IllegalArgumentException if the value is null
     */
    public static void isNotNull(Object value) {
        // Throws IllegalArgumentException, not NullPointerException, with a fixed message that
        // names no argument.
        if (value == null) {
            throw new IllegalArgumentException("The argument may not be null"); //$NON-NLS-1$
        }
    }
}
