package com.brabelia.jdbc.oracle.net8;

import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the Net8 data of a reply in the layout OracleDataConsumer writes: UB2 and UB4 numbers,
 * most significant byte first, and CLR values. A CLR whose length byte is NULL_LENGTH holds no
 * bytes.
 */
public class OracleDataProvider extends UtilByteOrderedDataReader {

    /** The length byte of a null CLR. */
    public static final int NULL_LENGTH = 0xFF;

    public OracleDataProvider(InputStream in) {
        super(in, true);
    }

    public int readB2() throws UtilException {
        // The mask reads the UB2 as unsigned: bytes FF FF give 65535, not -1.
        return readInt16() & 0xFFFF;
    }

    public long readB4() throws UtilException {
        return readInt32() & 0xFFFFFFFFL;
    }

    /**
     * Returns the bytes of the next CLR; maxLength is the length the value is declared with,
     * which sizes the buffer of a chunked one.
     */
    public byte[] readCLR(int maxLength) throws UtilException {
        int length = readInt8() & 0xFF;
        if (length == NULL_LENGTH) {
            // A null CLR comes back as an empty array, the same as an empty one.
            return new byte[0];
        }
        if (length != OracleDataConsumer.LONG_MARKER) {
            byte[] b = new byte[length];
            readBytes(b, 0, length);
            return b;
        }
        // A negative maxLength is taken as 0, since ByteArrayOutputStream rejects a negative size.
        ByteArrayOutputStream value = new ByteArrayOutputStream(Math.max(maxLength, 0));
        byte[] chunk = new byte[OracleDataConsumer.MAX_SHORT_LENGTH];
        while ((length = readInt8() & 0xFF) > 0) {
            // Any length byte up to 255 is taken as a chunk's length; the buffer grows for one
            // above MAX_SHORT_LENGTH.
            if (length > chunk.length) {
                chunk = new byte[length];
            }
            readBytes(chunk, 0, length);
            value.write(chunk, 0, length);
        }
        return value.toByteArray();
    }
}
