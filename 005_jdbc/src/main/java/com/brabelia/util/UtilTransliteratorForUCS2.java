package com.brabelia.util;

import java.nio.charset.StandardCharsets;

/**
 * The transliterator of UCS-2 (UTF-16) data, most significant byte first.
 */
public class UtilTransliteratorForUCS2 extends UtilTransliterator {

    public UtilTransliteratorForUCS2() {
        // Fixed big-endian: a leading FE FF decodes as a zero-width no-break space, and encode
        // writes no byte order mark.
        super(StandardCharsets.UTF_16BE);
    }
}
