package com.brabelia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the numbers and strings of a wire protocol from a stream, most significant byte first
 * when interpretAsBigEndian is set and least significant byte first otherwise. Subclasses that
 * take their bytes from elsewhere override readBytes.
 */
public class UtilByteOrderedDataReader {

    /** The bytes ended before the value did. */
    static final int ERR_END_OF_DATA = 1001;
    /** Reading or writing the connection failed. */
    static final int ERR_IO = 1002;

    /**
     * Consulted on every number read, so a change takes effect from the next value.
     */
    public boolean interpretAsBigEndian;

    protected InputStream in;
    protected UtilTransliterator transliterator;

    /**
     * For subclasses that override readBytes; in stays null.
     */
    protected UtilByteOrderedDataReader() {
    }

    public UtilByteOrderedDataReader(InputStream in, boolean bigEndian) {
        this.in = in;
        interpretAsBigEndian = bigEndian;
    }

    /**
     * Sets the transliterator that decodes the strings read.
     */
    public void setTransliterator(UtilTransliterator transliterator) {
        this.transliterator = transliterator;
    }

    /**
     * Fills len bytes of b from off with the next bytes of the stream.
     */
    public void readBytes(byte[] b, int off, int len) throws UtilException {
        try {
            // InputStream.read may return fewer bytes than asked, so the loop repeats until len
            // bytes are in b. A -1 before then means the value was cut short.
            while (len > 0) {
                int n = in.read(b, off, len);
                if (n < 0) {
                    throw new UtilException(ERR_END_OF_DATA);
                }
                off += n;
                len -= n;
            }
        } catch (IOException e) {
            throw new UtilException(ERR_IO);
        }
    }

    /**
     * Returns the next byte as a signed number.
     */
    public int readInt8() throws UtilException {
        // The cast keeps the sign, so byte FF reads as -1, not 255.
        return (byte)readNumber(1);
    }

    public int readInt16() throws UtilException {
        // The cast sign-extends: bytes FF FE read big-endian give -2.
        return (short)readNumber(2);
    }

    public int readInt32() throws UtilException {
        return (int)readNumber(4);
    }

    /**
     * Returns the string held in the next length bytes, decoded by the transliterator.
     */
    public String readString(int length) throws UtilException {
        byte[] b = new byte[length];
        readBytes(b, 0, length);
        // Needs setTransliterator first, since transliterator is null until then.
        return transliterator.decode(b, 0, length);
    }

    private long readNumber(int size) throws UtilException {
        byte[] b = new byte[size];
        readBytes(b, 0, size);
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Bytes 01 02 give 0x0102 = 258 big-endian and 0x0201 = 513 little-endian.
            value = (value << 8) | (b[interpretAsBigEndian ? i : size - 1 - i] & 0xff);
        }
        return value;
    }
}
