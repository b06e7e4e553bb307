package com.brabelia.core.util;

/**
 * Class name helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * @return the name of the object's class without its package, e.g. "MMShell"
     */
    public static String getSimpleClassName(Object obj) {
        // A null object throws NullPointerException. An anonymous class gives "".
        return obj.getClass().getSimpleName();
    }
}
