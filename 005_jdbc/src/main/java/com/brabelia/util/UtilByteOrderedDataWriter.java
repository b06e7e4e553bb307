package com.brabelia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the numbers and strings of a wire protocol to a stream, most significant byte first
 * when interpretAsBigEndian is set and least significant byte first otherwise. Subclasses that
 * send their bytes elsewhere override writeBytes and flush.
 */
public class UtilByteOrderedDataWriter {

    public boolean interpretAsBigEndian;

    protected OutputStream out;
    protected UtilTransliterator transliterator;

    /**
     * For subclasses that override writeBytes and flush; out stays null.
     */
    protected UtilByteOrderedDataWriter() {
    }

    public UtilByteOrderedDataWriter(OutputStream out, boolean bigEndian) {
        this.out = out;
        interpretAsBigEndian = bigEndian;
    }

    /**
     * Sets the transliterator that encodes the strings written.
     */
    public void setTransliterator(UtilTransliterator transliterator) {
        this.transliterator = transliterator;
    }

    public void writeBytes(byte[] b, int off, int len) throws UtilException {
        try {
            // Not flushed here, so bytes may wait in out until flush is called.
            out.write(b, off, len);
        } catch (IOException e) {
            throw new UtilException(UtilByteOrderedDataReader.ERR_IO);
        }
    }

    public void writeInt8(int value) throws UtilException {
        // Only the low 8 bits of value are written, and higher bits are dropped, as with the
        // 16-bit writer.
        writeNumber(value, 1);
    }

    public void writeInt16(int value) throws UtilException {
        writeNumber(value, 2);
    }

    public void writeInt32(int value) throws UtilException {
        writeNumber(value, 4);
    }

    /**
     * Returns a string encoded by the transliterator.
     */
    public byte[] encode(String s) {
        // Needs setTransliterator first, since transliterator is null until then.
        return transliterator.encode(s);
    }

    /**
     * Sends what has been written.
     */
    public void flush() throws UtilException {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UtilException(UtilByteOrderedDataReader.ERR_IO);
        }
    }

    private void writeNumber(long value, int size) throws UtilException {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i counts from the least significant end; big-endian stores it from the back.
            // For example, 258 in 2 bytes is 02 01 little-endian and 01 02 big-endian.
            b[interpretAsBigEndian ? size - 1 - i : i] = (byte)(value >> (8 * i));
        }
        writeBytes(b, 0, size);
    }
}
