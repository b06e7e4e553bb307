package com.brabelia.common.util;

/**
 * Checks VDB names. A VDB name is also a file name, a part of the JDBC URL and a database name in
 * the query engine, so it is kept to a letter followed by letters, digits and underscores.
 */
public final class VDBNameValidator {

    private VDBNameValidator() {
    }

    /**
     * @return true if the name starts with a letter and has only letters, digits and underscores
     */
    public static boolean isValid(String name) {
        // Null, empty, and names that start with a digit or underscore are refused.
        // Character.isLetter also accepts letters outside ASCII, such as 'é'.
        if (name == null || name.length() == 0 || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }
}
