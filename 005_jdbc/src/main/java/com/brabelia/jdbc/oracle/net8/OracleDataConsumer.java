package com.brabelia.jdbc.oracle.net8;

import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Writes the Net8 data of a request: UB1, UB2 and UB4 numbers, most significant byte first, and
 * CLR values (chunked length representation). A CLR of up to MAX_SHORT_LENGTH bytes is its length
 * byte and the bytes; a longer one, or one from a stream, is LONG_MARKER, then chunks of up to
 * MAX_SHORT_LENGTH bytes each with its length byte, then a 0 byte. An empty value is one 0 byte.
 */
public class OracleDataConsumer extends UtilByteOrderedDataWriter {

    /** The longest CLR, and CLR chunk, held in one length byte. */
    public static final int MAX_SHORT_LENGTH = 0xFC;
    /** The first byte of a chunked CLR. */
    public static final int LONG_MARKER = 0xFE;

    public OracleDataConsumer(OutputStream out) {
        super(out, true);
    }

    public void writeByte(byte b) throws UtilException {
        writeInt8(b);
    }

    public void writeB2(int value) throws UtilException {
        writeInt16(value);
    }

    public void writeB4(long value) throws UtilException {
        // The cast keeps the low 32 bits, so a UB4 up to 4294967295 is written whole.
        writeInt32((int)value);
    }

    public void writeCLR(byte[] b, int off, int len) throws UtilException {
        // E.g. 252 bytes take one length byte. 253 bytes take LONG_MARKER, chunks of 252 and 1,
        // and a 0 byte.
        if (len <= MAX_SHORT_LENGTH) {
            writeInt8(len);
            writeBytes(b, off, len);
        } else {
            writeInt8(LONG_MARKER);
            writeChunks(b, off, len);
            writeInt8(0);
        }
    }

    /**
     * Writes the bytes of a stream, to its end, as a chunked CLR.
     */
    public void writeCLR(InputStream in) throws UtilException, IOException {
        writeInt8(LONG_MARKER);
        byte[] b = new byte[MAX_SHORT_LENGTH];
        // Each read is written as its own chunks, so a chunk before the end may be shorter than
        // MAX_SHORT_LENGTH. An empty stream gives LONG_MARKER and then 0.
        for (int n; (n = in.read(b)) > 0;) {
            writeChunks(b, 0, n);
        }
        writeInt8(0);
    }

    /**
     * Writes the characters of a reader, to its end, encoded by a transliterator, as a chunked
     * CLR.
     */
    public void writeCLR(Reader reader, UtilTransliterator transliterator) throws UtilException, IOException {
        writeInt8(LONG_MARKER);
        char[] c = new char[MAX_SHORT_LENGTH + 1];
        int kept = 0;
        // At most MAX_SHORT_LENGTH characters are held, counting a kept high surrogate at c[0].
        for (int n; (n = reader.read(c, kept, MAX_SHORT_LENGTH - kept)) > 0;) {
            n += kept;
            // a surrogate pair is encoded whole, so a high surrogate waits for the next read
            kept = Character.isHighSurrogate(c[n - 1]) ? 1 : 0;
            byte[] b = transliterator.encode(new String(c, 0, n - kept));
            writeChunks(b, 0, b.length);
            // The last character moves to c[0]; it is read on only when kept is 1.
            c[0] = c[n - 1];
        }
        // A high surrogate at the end of the reader is encoded alone.
        if (kept > 0) {
            byte[] b = transliterator.encode(new String(c, 0, 1));
            writeChunks(b, 0, b.length);
        }
        writeInt8(0);
    }

    private void writeChunks(byte[] b, int off, int len) throws UtilException {
        // E.g. 600 bytes go as chunks of 252, 252 and 96.
        for (int end = off + len; off < end; off += MAX_SHORT_LENGTH) {
            int n = Math.min(MAX_SHORT_LENGTH, end - off);
            writeInt8(n);
            writeBytes(b, off, n);
        }
    }
}
