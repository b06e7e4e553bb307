package com.brabelia.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts between the strings of the driver and the bytes of a character set on the wire.
 */
public class UtilTransliterator {

    /** The character set is not known. */
    static final int ERR_UNKNOWN_CHARSET = 1003;

    /** Server character set names that Java knows under other names. */
    private static final Map NAMES = new HashMap();

    static {
        NAMES.put("iso_1", "ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
        NAMES.put("utf8", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        NAMES.put("ascii_8", "ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
        NAMES.put("mac", "x-MacRoman"); //$NON-NLS-1$ //$NON-NLS-2$
        NAMES.put("eucjis", "EUC-JP"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private Charset charset;

    protected UtilTransliterator(Charset charset) {
        this.charset = charset;
    }

    /**
     * Returns a transliterator for a server character set name (iso_1, utf8, cp850...) or a Java
     * character set name.
     */
    public static UtilTransliterator GetNewTransliterator(String name) throws UtilException {
        return new UtilTransliterator(getCharset(name));
    }

    static Charset getCharset(String name) throws UtilException {
        String javaName = name == null ? null : (String)NAMES.get(name.toLowerCase(Locale.ENGLISH));
        // iso8859 followed by digits becomes the Java name: iso88595 gives ISO-8859-5.
        if (javaName == null && name != null && name.toLowerCase(Locale.ENGLISH).matches("iso8859\\d+")) { //$NON-NLS-1$
            javaName = "ISO-8859-" + name.substring(7); //$NON-NLS-1$
        }
        try {
            // Unmapped names, such as cp850, go to Java as they stand. A null, illegal or
            // unsupported name all end as ERR_UNKNOWN_CHARSET.
            return Charset.forName(javaName == null ? name : javaName);
        } catch (RuntimeException e) {
            throw new UtilException(ERR_UNKNOWN_CHARSET);
        }
    }

    public String decode(byte[] b, int off, int len) {
        // Bytes not valid in the charset are replaced, not reported, and encode likewise replaces
        // characters it cannot map.
        return new String(b, off, len, charset);
    }

    public byte[] encode(String s) {
        return s.getBytes(charset);
    }
}
