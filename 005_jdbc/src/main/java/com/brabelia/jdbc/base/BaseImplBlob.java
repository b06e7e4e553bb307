package com.brabelia.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The value of a BLOB column as the driver holds it; a result set gives it as a java.sql.Blob.
 */
public abstract class BaseImplBlob {

    public abstract long length() throws SQLException;

    public abstract InputStream getBinaryStream() throws SQLException;

    /**
     * Returns up to length bytes from position pos, the first byte being 1.
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        try {
            // The count is cut to the bytes left. With 10 bytes, pos 8 and length 5 it reads 3; a
            // pos past the end reads 0.
            return readFrom(getBinaryStream(), pos - 1, (int)Math.min(length, Math.max(0, length() - pos + 1)));
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e); //$NON-NLS-1$
        }
    }

    static byte[] readFrom(InputStream in, long skip, int length) throws IOException {
        try {
            // The stream is closed even on failure. skipNBytes throws EOFException when fewer than
            // skip bytes remain, and readNBytes returns fewer bytes if the stream ends first.
            in.skipNBytes(skip);
            return in.readNBytes(length);
        } finally {
            in.close();
        }
    }
}
