/*
 * STAND-IN. Part of the stand-in Sybase TDS communication (see SybaseTDSCommunication): a batch of
 * SQL and its result.
 */
package com.brabelia.jdbc.sybase.tds;

import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * LANGUAGE: INT length and the SQL text. The reply holds a DONE per statement of the batch and,
 * for a query, its ROWFMT and ROWs; each value is sent as its text in the server's character set,
 * binary values as their bytes.
 */
public class SybaseTDSExecuteRequest extends SybaseTDSRequest {

    private String sql;

    public SybaseTDSExecuteRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer, String sql) {
        super(comm, reader, writer);
        this.sql = sql;
    }

    protected void writeRequest() throws UtilException {
        byte[] b = writer.encode(sql);
        writer.writeInt8(LANGUAGE);
        writer.writeInt32(b.length);
        writer.writeBytes(b, 0, b.length);
    }

    /**
     * Returns the columns of the rows, or null when the result is not a query (once the reply is
     * read up to its rows).
     */
    public BaseColumns getColumns() {
        return columns;
    }

    /**
     * Returns the count of rows of the last statement that gave one, or -1.
     */
    public int getRowsAffected() {
        return rowsAffected;
    }

    /**
     * Moves to the next row; false when there is none.
     */
    public boolean getRow(BaseWarnings warnings) throws SQLException {
        return nextRow(warnings);
    }

    /**
     * Returns the value of a column (from 1) of the current row as an object of the given
     * BaseData type, or null; character data is decoded in the connection's character set for it.
     */
    public Object getColumnData(int column, int type) throws SQLException {
        byte[] b = row[column - 1];
        if (b == null || type == BaseData.BYTES) {
            return b;
        }
        String text = comm.transliteratorForCharData.decode(b, 0, b.length);
        try {
            switch (type) {
                case BaseData.INTEGER:
                    return Integer.valueOf(text.trim());
                case BaseData.LONG:
                    return Long.valueOf(text.trim());
                case BaseData.BIGDECIMAL:
                    return new BigDecimal(text.trim());
                case BaseData.DOUBLE:
                    return Double.valueOf(text);
                case BaseData.FLOAT:
                    return Float.valueOf(text);
                case BaseData.DATE:
                    return Date.valueOf(text.substring(0, 10));
                case BaseData.TIME:
                    return Time.valueOf(text.substring(0, 8));
                case BaseData.TIMESTAMP:
                    return Timestamp.valueOf(text);
                case BaseData.BOOLEAN:
                    return Boolean.valueOf(text.trim());
                default:
                    return text;
            }
        } catch (IllegalArgumentException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Reads the rest of the reply, skipping its rows.
     */
    public void discardReplyBytes() throws SQLException {
        while (nextRow(null)) {
            // the next row
        }
    }
}
