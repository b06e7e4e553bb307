package com.brabelia.core.util;

/**
 * String helpers shared by the parts.
 */
public final class StringUtil {

    /**
     * The line separator of the platform.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * Strings that are used often.
     */
    public interface Constants {
        String SPACE = " "; //$NON-NLS-1$
    }

    private StringUtil() {
    }

    /**
     * @return the text with its first letter in upper case; null and "" are returned as they are
     */
    public static String firstLetterUppercase(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        // Only the first char changes: "abc" gives "Abc".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Replaces every occurrence of <code>find</code> in <code>str</code> with <code>replace</code>.
     * Both are taken literally, not as regular expressions, so "*" and "${user}" match themselves.
     * @param str the text to change; may not be null
     * @param find the text to look for
     * @param replace the text that takes its place
     * @return the changed text
     */
    public static String replaceAll(String str, String find, String replace) {
        // String.replace takes both literally. A null find or replace throws NullPointerException.
        // An empty find inserts replace around every char, so ("ab", "", "-") gives "-a-b-".
        return str.replace(find, replace);
    }
}
