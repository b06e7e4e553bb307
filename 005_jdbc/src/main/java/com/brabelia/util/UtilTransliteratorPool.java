package com.brabelia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the transliterators of code pages (CCSIDs) by number, or by character set name for
 * an override, keeping up to a given number of them for reuse.
 */
public class UtilTransliteratorPool {

    /** Code pages that Java knows under other names. */
    private static final Map CODE_PAGES = new HashMap();

    static {
        CODE_PAGES.put("500", "IBM500"); //$NON-NLS-1$ //$NON-NLS-2$
        CODE_PAGES.put("1200", "UTF-16BE"); //$NON-NLS-1$ //$NON-NLS-2$
        CODE_PAGES.put("1208", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        CODE_PAGES.put("1252", "windows-1252"); //$NON-NLS-1$ //$NON-NLS-2$
        CODE_PAGES.put("1383", "x-IBM1383"); //$NON-NLS-1$ //$NON-NLS-2$
        CODE_PAGES.put("819", "ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private int size;
    private Map pool = new HashMap();

    public UtilTransliteratorPool(int size) {
        this.size = size;
    }

    public UtilTransliterator getTransliteratorForCodePage(String codePage) throws UtilException {
        // Entries are keyed by the string as given, not by its Java name.
        UtilTransliterator t = (UtilTransliterator)pool.get(codePage);
        if (t == null) {
            String name = (String)CODE_PAGES.get(codePage);
            // Other all-digit code pages become Java Cp names, so 850 gives Cp850. Anything else
            // is used as a charset name as it is.
            if (name == null && codePage.matches("\\d+")) { //$NON-NLS-1$
                name = "Cp" + codePage; //$NON-NLS-1$
            }
            t = new UtilTransliterator(UtilTransliterator.getCharset(name == null ? codePage : name));
            // When full, the whole pool is emptied rather than one entry evicted. A size of 0 or
            // less keeps only the newest.
            if (pool.size() >= size) {
                pool.clear();
            }
            pool.put(codePage, t);
        }
        return t;
    }

    public void reset() {
        pool.clear();
    }
}
