/*
 * STAND-IN. Part of the stand-in Sybase TDS communication (see SybaseTDSCommunication): a request
 * and the reading of its reply's tokens.
 */
package com.brabelia.jdbc.sybase.tds;

import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

/**
 * A request of the stand-in TDS communication. Its user calls submitRequest, then processReply,
 * which reads the reply to its end (process mode ALL) or up to the description of its rows (ROWS).
 */
public class SybaseTDSRequest {

    /** Request tokens. */
    public static final int LANGUAGE = 0x21;
    public static final int LOGOUT = 0x71;
    public static final int OPTIONCMD = 0xA6;
    /** Reply tokens. */
    public static final int LOGINACK = 0xAD;
    public static final int ROW = 0xD1;
    public static final int CAPABILITY = 0xE2;
    public static final int ENVCHANGE = 0xE3;
    public static final int EED = 0xE5;
    public static final int ROWFMT = 0xEE;
    public static final int DONE = 0xFD;
    /** DONE status bits: more results follow; the result is a count of rows. */
    public static final int DONE_MORE = 0x1;
    public static final int DONE_COUNT = 0x10;
    /** ENVCHANGE type of the database. */
    public static final int ENV_DATABASE = 1;
    /** An EED of this severity or less is a warning. */
    public static final int MAX_WARNING_SEVERITY = 10;
    /** Process modes: read up to the rows' description, or the whole reply. */
    public static final int ROWS = 1;
    public static final int ALL = 2;

    private static final String COMMUNICATION_ERROR = "08S01"; //$NON-NLS-1$

    protected SybaseTDSCommunication comm;
    protected UtilByteOrderedDataReader reader;
    protected UtilByteOrderedDataWriter writer;

    /** The columns of the rows of the reply, once read. */
    protected BaseColumns columns;
    /** The values of the current row, null for a null value. */
    protected byte[][] row;
    protected int rowsAffected = -1;

    private int processMode = ALL;
    private boolean replyEnded;
    private BaseWarnings warnings;
    private SQLException error;
    /** The rest of the reply, read ahead when another request was sent before it was read. */
    private LinkedList cachedRows;
    private SQLException cachedError;

    protected SybaseTDSRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer) {
        this.comm = comm;
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * Sends the request; its reply is still to be read.
     */
    public void submitRequest() throws SQLException {
        if (comm.activeRequest != null) {
            comm.activeRequest.cacheReply();
        }
        comm.activeRequest = this;
        replyEnded = false;
        try {
            comm.setPacketType(SybaseTDSCommunication.NORMAL);
            writeRequest();
            writer.flush();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, COMMUNICATION_ERROR);
        }
    }

    /**
     * Writes the request's tokens.
     */
    protected void writeRequest() throws UtilException {
    }

    public void setProcessMode(int mode) {
        processMode = mode;
    }

    public void processReply(short mode, BaseWarnings warnings) throws SQLException {
        setProcessMode(mode);
        processReply(warnings);
    }

    /**
     * Reads the reply up to the description of its rows (ROWS) or to its end; the server's
     * errors are thrown at the end of the reply, its warnings added to the given warnings.
     */
    public void processReply(BaseWarnings warnings) throws SQLException {
        this.warnings = warnings;
        while (!replyEnded) {
            if (readToken() == ROWFMT && processMode == ROWS) {
                return;
            }
        }
    }

    /**
     * Reads the tokens up to the next row or the end of the reply; false at the end. Warnings go
     * to the given warnings, or when null to those of processReply.
     */
    protected boolean nextRow(BaseWarnings warnings) throws SQLException {
        if (warnings != null) {
            this.warnings = warnings;
        }
        row = null;
        if (cachedRows != null && !cachedRows.isEmpty()) {
            row = (byte[][])cachedRows.removeFirst();
            return true;
        }
        if (cachedError != null) {
            SQLException e = cachedError;
            cachedError = null;
            throw e;
        }
        while (!replyEnded) {
            if (readToken() == ROW) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the rest of the reply, keeping its rows and error for later.
     */
    private void cacheReply() {
        cachedRows = new LinkedList();
        try {
            while (!replyEnded) {
                if (readToken() == ROW) {
                    cachedRows.add(row);
                }
            }
        } catch (SQLException e) {
            cachedError = e;
        }
    }

    /**
     * Reads one token and returns it.
     */
    private int readToken() throws SQLException {
        try {
            int token = reader.readInt8() & 0xff;
            switch (token) {
                case DONE:
                    // DONE: SMALL status, INT count
                    int status = reader.readInt16();
                    int count = reader.readInt32();
                    if ((status & DONE_COUNT) != 0) {
                        rowsAffected = count;
                    }
                    if ((status & DONE_MORE) == 0) {
                        replyEnded = true;
                        if (error != null) {
                            SQLException e = error;
                            error = null;
                            throw e;
                        }
                    }
                    break;
                case EED:
                    readMessage();
                    break;
                case ENVCHANGE:
                    // ENVCHANGE: TINYINT type, new value, old value (each a SMALL length and text)
                    int type = reader.readInt8();
                    String value = readString();
                    readString();
                    if (type == ENV_DATABASE) {
                        comm.connection.implConnection.database = value;
                    }
                    break;
                case ROWFMT:
                    readColumns();
                    break;
                case ROW:
                    // ROW: per column an INT length, -1 for null, and the bytes
                    row = new byte[columns.size()][];
                    for (int i = 0; i < row.length; i++) {
                        int length = reader.readInt32();
                        if (length >= 0) {
                            row[i] = new byte[length];
                            reader.readBytes(row[i], 0, length);
                        }
                    }
                    break;
                default:
                    readToken(token);
            }
            return token;
        } catch (UtilException e) {
            replyEnded = true;
            throw comm.exceptions.getException(e, COMMUNICATION_ERROR);
        }
    }

    /**
     * Reads a token that only some replies hold; any other is a protocol error, told as the
     * failure to read the connection.
     */
    protected void readToken(int token) throws UtilException {
        throw new UtilException(1002);
    }

    /**
     * EED: INT message number, TINYINT severity, SQL state and message (each a SMALL length and
     * text). An error is kept for the end of the reply, a warning added to the warnings.
     */
    private void readMessage() throws UtilException {
        int number = reader.readInt32();
        int severity = reader.readInt8();
        String state = readString();
        SQLException e = new SQLException(readString(), state, number);
        if (severity > MAX_WARNING_SEVERITY) {
            if (error == null) {
                error = e;
            } else {
                error.setNextException(e);
            }
        } else if (warnings != null) {
            warnings.addExceptionAsWarning(e);
        }
    }

    /**
     * ROWFMT: SMALL count; per column its name, TINYINT nullable, INT java.sql.Types type, type
     * name, INT precision, INT scale, INT display size.
     */
    private void readColumns() throws UtilException {
        columns = new BaseColumns();
        for (int i = reader.readInt16(); i > 0; i--) {
            BaseColumn column = new BaseColumn();
            column.name = readString();
            column.label = column.name;
            column.isNullable = reader.readInt8() != 0 ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
            int type = reader.readInt32();
            column.setType(type);
            column.typeName = readString();
            column.precision = reader.readInt32();
            column.scale = reader.readInt32();
            column.displaySize = reader.readInt32();
            column.baseDataType = getBaseDataType(type);
            columns.add(column);
        }
    }

    private static int getBaseDataType(int type) {
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return BaseData.INTEGER;
            case Types.BIGINT:
                return BaseData.LONG;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BaseData.BIGDECIMAL;
            case Types.DOUBLE:
            case Types.FLOAT:
                return BaseData.DOUBLE;
            case Types.REAL:
                return BaseData.FLOAT;
            case Types.DATE:
                return BaseData.DATE;
            case Types.TIME:
                return BaseData.TIME;
            case Types.TIMESTAMP:
                return BaseData.TIMESTAMP;
            case Types.BIT:
            case Types.BOOLEAN:
                return BaseData.BOOLEAN;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return BaseData.BYTES;
            default:
                return BaseData.STRING;
        }
    }

    /**
     * Reads a SMALL length and that many bytes of text.
     */
    protected String readString() throws UtilException {
        return reader.readString(reader.readInt16());
    }

    /**
     * Writes a SMALL length and the text's bytes.
     */
    protected void writeString(String s) throws UtilException {
        byte[] b = writer.encode(s == null ? "" : s); //$NON-NLS-1$
        writer.writeInt16(b.length);
        writer.writeBytes(b, 0, b.length);
    }
}
