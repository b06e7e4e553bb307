package com.brabelia.data.api;

import java.io.Serializable;

/**
 * One piece of a large value sent by the server: bytes of a binary value or characters of a
 * character value, and whether it is the value's last piece.
 */
public class ValueChunk implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;
    private final char[] chars;
    private final boolean last;

    public ValueChunk(byte[] bytes, boolean last) {
        this.bytes = bytes;
        this.chars = null;
        this.last = last;
    }

    public ValueChunk(char[] chars, boolean last) {
        this.bytes = null;
        this.chars = chars;
        this.last = last;
    }

    /**
     * True on the value's final piece; a reader stops there.
     */
    public boolean isLast() {
        return last;
    }

    /**
     * Each constructor sets exactly one of bytes and chars. A chunk counts as binary when it holds
     * no characters.
     */
    public boolean isBinary() {
        return chars == null;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public char[] getChars() {
        return chars;
    }
}
