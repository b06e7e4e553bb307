/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the BLOB or
 * CLOB value that a result of the engine hands out. It holds only the value's handle; everything it
 * gives is read from the engine in chunks through StreamImpl.
 */
package com.brabelia.jdbc;

import com.brabelia.common.lob.ValueID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * A large value of the engine, read only: as a Blob when the engine keeps bytes, as a Clob when it
 * keeps characters. Positions are 1 based, as in JDBC.
 */
public class StreamedLob implements Blob, Clob {

    private final MMStatement statement;
    private final ValueID valueID;

    public StreamedLob(MMStatement statement, ValueID valueID) {
        this.statement = statement;
        this.valueID = valueID;
    }

    public long length() throws SQLException {
        try {
            return StreamImpl.newInstance(statement, valueID).length();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        return StreamImpl.newInstance(statement, valueID);
    }

    /**
     * @return the characters as ASCII bytes
     */
    public InputStream getAsciiStream() throws SQLException {
        return StreamImpl.newInstance(statement, valueID, true);
    }

    public Reader getCharacterStream() throws SQLException {
        final StreamImpl stream = StreamImpl.newInstance(statement, valueID);
        return new Reader() {
            public int read(char[] cbuf, int off, int len) throws IOException {
                return stream.read(cbuf, off, len);
            }
            public void close() throws IOException {
                stream.close();
            }
        };
    }

    /**
     * JDBC has getBytes and getSubString throw SQLException when pos is below 1 or length is
     * negative. This stub checks neither, and a negative length throws NegativeArraySizeException.
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] bytes = new byte[length];
        return Arrays.copyOf(bytes, read(bytes, pos, length));
    }

    public String getSubString(long pos, int length) throws SQLException {
        char[] chars = new char[length];
        return new String(chars, 0, read(chars, pos, length));
    }

    /**
     * Reads up to length elements from the position into the array, a byte[] or char[].
     * @return the number read
     */
    private int read(Object into, long pos, int length) throws SQLException {
        StreamImpl stream = StreamImpl.newInstance(statement, valueID);
        try {
            stream.skip(pos - 1);
            int done = 0;
            while (done < length) {
                int n = into instanceof byte[] ? stream.read((byte[])into, done, length - done) : stream.read((char[])into, done, length - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
            stream.close();
            return done;
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * JDBC makes every call after free except free throw SQLException. This stub does nothing
     * here, so the value stays readable.
     */
    public void free() {
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(byte[] pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(String searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(Clob searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setString(long pos, String str) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
