package com.brabelia.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * A parameter value of a statement as its user set it: a string, a character stream, bytes or a
 * binary stream. The protocol layers read it as a stream when they send it.
 */
public class BaseParameter {

    public BaseConnection connection;

    private Object value;

    public BaseParameter(BaseConnection connection, Object value) {
        this.connection = connection;
        this.value = value;
    }

    /**
     * Returns the value, a string or character stream, as a reader of its characters.
     *
     * @param length the length the value was set with; -1 when not given
     */
    public Reader getCharacterStreamReader(int length, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        // A Reader set by the user is returned itself, not wrapped, so reading it consumes it. A
        // String gives a new reader on each call.
        if (value instanceof Reader) {
            return (Reader)value;
        }
        if (value instanceof String) {
            return new StringReader((String)value);
        }
        throw conversionError("Reader", exceptions); //$NON-NLS-1$
    }

    /**
     * Returns the value, bytes or a binary stream, as a stream of its bytes.
     *
     * @param length the length the value was set with; -1 when not given
     */
    public InputStream getBinaryStream(int length, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        // Likewise an InputStream is returned itself, while bytes give a new stream on each call.
        if (value instanceof InputStream) {
            return (InputStream)value;
        }
        if (value instanceof byte[]) {
            return new ByteArrayInputStream((byte[])value);
        }
        throw conversionError("InputStream", exceptions); //$NON-NLS-1$
    }

    private SQLException conversionError(String target, BaseExceptions exceptions) {
        // SQLState 22018 is invalid character value for cast; the message gets the value's text
        // and the target type.
        return exceptions.getException(BaseData.ERR_CONVERSION, new String[] {String.valueOf(value), target}, "22018"); //$NON-NLS-1$
    }
}
