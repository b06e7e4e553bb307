package com.brabelia.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the strings that the repository tables store.
 */
public final class DateUtil {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"; //$NON-NLS-1$

    private DateUtil() {
    }

    public static String getCurrentDateAsString() {
        return getDateAsString(System.currentTimeMillis());
    }

    public static String getDateAsString(long time) {
        // Makes a new formatter on each call because SimpleDateFormat is not thread-safe. Uses the
        // default time zone.
        return new SimpleDateFormat(FORMAT).format(new Date(time));
    }
}
