package com.brabelia.modeler.core.validation.rules;

/**
 * Checks object names: a valid name starts with a letter or an underscore and holds only letters,
 * digits and underscores.
 */
public class StringNameValidator {

    private static final char REPLACEMENT = '_';

    /**
     * Makes a valid name from the given one: every character that is not allowed becomes an
     * underscore, and an underscore goes in front of a name that does not start with a letter or
     * an underscore. For example "sales-db" gives "sales_db" and "2020" gives "_2020".
     * @param name the name; may not be null
     * @return the valid name, or null if the name is already valid
     */
    public String createValidName( final String name ) {
        // One extra character of room leaves space for the underscore that may be inserted at the
        // front.
        StringBuffer result = new StringBuffer(name.length() + 1);
        boolean changed = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, so
            // names such as "größe" are kept as they are.
            if (Character.isLetterOrDigit(c) || c == REPLACEMENT) {
                result.append(c);
            } else {
                result.append(REPLACEMENT);
                changed = true;
            }
        }
        // An empty name has no first character to check, so it comes back unchanged and the method
        // returns null.
        if (result.length() > 0 && !Character.isLetter(result.charAt(0)) && result.charAt(0) != REPLACEMENT) {
            result.insert(0, REPLACEMENT);
            changed = true;
        }
        // Null means the name was already valid, so a caller must not use the result as the name
        // itself.
        return changed ? result.toString() : null;
    }
}
