/*
 * STAND-IN. The Informix SQLI wire protocol can't be had here (see PLAN.md, "Database wire
 * protocols and servers"). This class carries the Informix driver's requests over the socket that
 * the driver opens to the stand-in database server (com.brabelia.standin.StandInServer, whose
 * InformixProtocol answers them), with only the members that the driver calls. Its framing is its
 * own, shared with InformixProtocol: big-endian numbers; a request is a SMALL command and its
 * arguments, a reply a SMALL tag (DONE, DESCRIBE, ROW, END, ERROR) and its body. What the driver
 * parses itself (the column descriptions of InformixColumn.readColumnInfo and the table of column
 * names) follows a DESCRIBE tag in exactly that layout.
 */
package com.brabelia.jdbc.informix.sqli;

import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.informix.InformixColumn;
import com.brabelia.jdbc.informix.InformixColumns;
import com.brabelia.jdbc.informix.InformixImplConnection;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Stand-in for the SQLI communication of an Informix connection.
 */
public class InformixSQLICommunication {

    /** The bytes that open a login request. */
    public static final byte[] LOGIN_MAGIC = {'s', 'q', 'l', 'i'};

    public static final int EXECUTE = 2;
    public static final int FETCH = 3;
    public static final int CLOSE = 4;
    public static final int BEGIN = 5;
    public static final int COMMIT = 6;
    public static final int ROLLBACK = 7;
    public static final int EXIT = 8;

    public static final int DONE = 0;
    public static final int DESCRIBE = 1;
    public static final int ROW = 2;
    public static final int END = 3;
    public static final int ERROR = 4;

    private static final String COMMUNICATION_ERROR = "08S01"; //$NON-NLS-1$

    public BaseExceptions exceptions;

    private Socket socket;
    private InformixImplConnection implConn;
    private UtilTransliterator transliterator;
    private UtilByteOrderedDataReader reader;
    private UtilByteOrderedDataWriter writer;
    private int rowsAffected;

    public InformixSQLICommunication(Socket socket, InformixImplConnection implConn, UtilTransliterator transliterator) throws IOException {
        this.socket = socket;
        this.implConn = implConn;
        this.transliterator = transliterator;
        exceptions = implConn.exceptions;
        reader = new UtilByteOrderedDataReader(new BufferedInputStream(socket.getInputStream()), true);
        reader.setTransliterator(transliterator);
        writer = new UtilByteOrderedDataWriter(new BufferedOutputStream(socket.getOutputStream()), true);
        writer.setTransliterator(transliterator);
    }

    public UtilByteOrderedDataReader getReader() {
        return reader;
    }

    public InformixImplConnection getImplConnection() {
        return implConn;
    }

    public UtilTransliterator getTransliterator() {
        return transliterator;
    }

    /**
     * Reads a VSTRING: a SMALL length and the bytes.
     */
    public String readString() throws UtilException {
        return reader.readString(reader.readInt16());
    }

    /**
     * Logs in; the server's refusal is thrown with its code and SQL state, and the socket is
     * closed, as the server ends the session.
     */
    public void login(String user, String password, String server, String database, String codeSet) throws SQLException {
        try {
            writer.writeBytes(LOGIN_MAGIC, 0, LOGIN_MAGIC.length);
            String[] values = {codeSet, user, password, server, database == null ? "" : database}; //$NON-NLS-1$
            for (int i = 0; i < values.length; i++) {
                writeString(values[i], false);
            }
            writer.flush();
        } catch (UtilException e) {
            throw exceptions.getException(e, COMMUNICATION_ERROR);
        }
        try {
            reply();
        } catch (SQLException e) {
            closeSocket();
            throw e;
        }
    }

    /**
     * Runs a statement under an id. Returns -1 for a statement without rows (getRowsAffected
     * then tells how many it changed), or the number of columns of a query, whose description
     * follows in the reader.
     */
    public int execute(int statementId, String sql) throws SQLException {
        try {
            writer.writeInt16(EXECUTE);
            writer.writeInt16(statementId);
            writeString(sql, true);
            writer.flush();
        } catch (UtilException e) {
            throw exceptions.getException(e, COMMUNICATION_ERROR);
        }
        if (reply() == DONE) {
            return -1;
        }
        try {
            return reader.readInt16();
        } catch (UtilException e) {
            throw exceptions.getException(e, COMMUNICATION_ERROR);
        }
    }

    public int getRowsAffected() {
        return rowsAffected;
    }

    /**
     * Fetches the next row of a statement's cursor into the columns' data; false when there is
     * none.
     */
    public boolean fetch(int statementId, InformixColumns columns) throws SQLException {
        send(FETCH, statementId);
        if (reply() == END) {
            return false;
        }
        try {
            for (int i = 1; i <= columns.size(); i++) {
                boolean isNull = reader.readInt8() != 0;
                setValue(columns, i, isNull ? null : reader.readString(reader.readInt32()));
            }
        } catch (UtilException e) {
            throw exceptions.getException(e, COMMUNICATION_ERROR);
        }
        return true;
    }

    public void closeStatement(int statementId) throws SQLException {
        send(CLOSE, statementId);
        reply();
    }

    public void beginWork() throws SQLException {
        send(BEGIN, -1);
        reply();
    }

    public void commitWork() throws SQLException {
        send(COMMIT, -1);
        reply();
    }

    public void rollbackWork() throws SQLException {
        send(ROLLBACK, -1);
        reply();
    }

    /**
     * Ends the session and closes the socket.
     */
    public void close() throws SQLException {
        try {
            send(EXIT, -1);
        } finally {
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            // the session is over either way
        }
    }

    /**
     * Sets a column's data from the text the server sends, as the value of the column's type.
     */
    private static void setValue(InformixColumns columns, int index, String text) {
        InformixColumn column = (InformixColumn)columns.get(index);
        if (text == null) {
            columns.setObject(index, null, column.baseDataType);
            return;
        }
        switch (column.getType()) {
            case Types.SMALLINT:
            case Types.INTEGER:
                columns.setInt(index, Integer.parseInt(text));
                break;
            case Types.BIGINT:
                columns.setObject(index, Long.valueOf(text), BaseData.LONG);
                break;
            case Types.DECIMAL:
                columns.setObject(index, new BigDecimal(text), BaseData.BIGDECIMAL);
                break;
            case Types.FLOAT:
                columns.setObject(index, Double.valueOf(text), BaseData.DOUBLE);
                break;
            case Types.REAL:
                columns.setObject(index, Float.valueOf(text), BaseData.FLOAT);
                break;
            case Types.DATE:
                columns.setObject(index, java.sql.Date.valueOf(text.substring(0, 10)), BaseData.DATE);
                break;
            case Types.TIME:
                columns.setObject(index, Time.valueOf(text.substring(0, 8)), BaseData.TIME);
                break;
            case Types.TIMESTAMP:
                columns.setObject(index, Timestamp.valueOf(text), BaseData.TIMESTAMP);
                break;
            case Types.BIT:
                columns.setObject(index, Boolean.valueOf(text), BaseData.BOOLEAN);
                break;
            default:
                columns.setString(index, text);
        }
    }

    private void send(int command, int statementId) throws SQLException {
        try {
            writer.writeInt16(command);
            if (statementId >= 0) {
                writer.writeInt16(statementId);
            }
            writer.flush();
        } catch (UtilException e) {
            throw exceptions.getException(e, COMMUNICATION_ERROR);
        }
    }

    /**
     * Writes a string as a SMALL (or, when long, an INT) length and its bytes.
     */
    private void writeString(String s, boolean isLong) throws UtilException {
        byte[] b = writer.encode(s);
        if (isLong) {
            writer.writeInt32(b.length);
        } else {
            writer.writeInt16(b.length);
        }
        writer.writeBytes(b, 0, b.length);
    }

    /**
     * Reads the tag of a reply; DONE reads the count of rows, ERROR is thrown as the server's
     * SQLException. Returns the tag.
     */
    private int reply() throws SQLException {
        try {
            int tag = reader.readInt16();
            if (tag == DONE) {
                rowsAffected = reader.readInt32();
            } else if (tag == ERROR) {
                int code = reader.readInt32();
                String state = readString();
                throw new SQLException(readString(), state, code);
            }
            return tag;
        } catch (UtilException e) {
            throw exceptions.getException(e, COMMUNICATION_ERROR);
        }
    }
}
