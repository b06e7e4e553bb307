/*
 * STAND-IN. Part of the stand-in database server (see StandInServer): it answers the requests of
 * the DB2 driver's stand-in protocol layer (com.brabelia.jdbc.db2.drda, framing described in
 * DRDAConstants), running their SQL on H2 in its DB2 mode. It tells the client it is a DB2 for
 * iSeries server (class QAS, release V05R04M0) with CCSIDs 1208, 1200 and 1208. Isolation is taken
 * from the package a statement runs in (SYSSHn00), cursors are kept by section, and the SYSIBM
 * catalog procedures are answered in DB2's shapes from H2's own catalog.
 */
package com.brabelia.standin;

import com.brabelia.jdbc.db2.drda.DRDAConstants;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;
import com.brabelia.util.UtilTransliteratorPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DB2 side of the stand-in server.
 */
public class DRDAProtocol extends StandInProtocol {

    private static final String H2_SETTINGS = ";MODE=DB2"; //$NON-NLS-1$
    private static final String[] SERVER = {"QAS", "QTDSQL400", "V05R04M0"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    private static final int SQLAM_LEVEL = 8;
    private static final int[] CCSIDS = {1208, 1200, 1208};
    /** The isolation levels of the packages SYSSH1.. to SYSSH5... */
    private static final int[] ISOLATIONS = {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
        Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE, Connection.TRANSACTION_READ_UNCOMMITTED};

    private static final Pattern SET_SCHEMA = Pattern.compile("SET\\s+CURRENT\\s+(SCHEMA|SQLID)\\s*=?\\s*'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern SET_CLIENT = Pattern.compile("SET\\s+CLIENT\\s+(APPLNAME|WRKSTNNAME|USERID|ACCTNG)\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern SAVEPOINT = Pattern.compile("(SAVEPOINT\\s+\\w+)\\s+ON\\s+ROLLBACK\\s+RETAIN\\s+CURSORS", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern CATALOG_CALL = Pattern.compile("CALL\\s+SYSIBM\\.(SQLTABLES|SQLCOLUMNS|SQLPRIMARYKEYS)\\s*\\(.*", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    public boolean accepts(byte[] head) {
        return Arrays.equals(head, DRDAConstants.LOGIN_MAGIC);
    }

    public void serve(StandInServer server, InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        in.readFully(new byte[DRDAConstants.LOGIN_MAGIC.length]);
        Session session = new Session();
        session.out = output;
        try {
            session.ddm = new UtilTransliteratorPool(4).getTransliteratorForCodePage("500"); //$NON-NLS-1$
            DataInputStream request = readFrame(in);
            request.readShort();
            String[] login = new String[9];
            for (int i = 0; i < login.length; i++) {
                login[i] = session.readDDM(request);
            }
            session.client = new UtilTransliteratorPool(4).getTransliteratorForCodePage(login[7]);
            if (!login[3].equalsIgnoreCase("ClearText") || login[4].equalsIgnoreCase("requestDBEncryption")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new SQLException("Security mechanism " + login[3] + " with " + login[4] + " is not supported.", "08001", DRDAConstants.SECMEC_NOT_SUPPORTED); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            session.connection = server.openDatabase(this, login[0], login[1], login[2], H2_SETTINGS);
            session.database = login[2];
            session.connection.setAutoCommit(false);
        } catch (UtilException e) {
            session.sendError(new SQLException(e.getMessage(), "22023", e.getNumber())); //$NON-NLS-1$
            return;
        } catch (SQLException e) {
            session.sendError(e);
            return;
        }
        try {
            session.reply.writeShort(DRDAConstants.SERVER);
            for (int i = 0; i < SERVER.length; i++) {
                session.writeDDM(SERVER[i]);
            }
            session.reply.writeShort(SQLAM_LEVEL);
            for (int i = 0; i < CCSIDS.length; i++) {
                session.reply.writeInt(CCSIDS[i]);
            }
            session.send();
            while (true) {
                DataInputStream request;
                try {
                    request = readFrame(in);
                } catch (IOException e) {
                    return;
                }
                session.serve(request.readShort(), request);
            }
        } finally {
            session.end();
        }
    }

    private static DataInputStream readFrame(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Returns the DB2 type name of a JDBC type; bit data keeps its character name when forColumn
     * is set, as the catalog gives it beside its CCSID.
     */
    static String getDB2Type(int type, boolean forColumn) {
        switch (type) {
            case Types.CHAR:
                return "CHAR"; //$NON-NLS-1$
            case Types.LONGVARCHAR:
                return "LONG VARCHAR"; //$NON-NLS-1$
            case Types.BINARY:
                return forColumn ? "CHAR" : "CHAR() FOR BIT DATA"; //$NON-NLS-1$ //$NON-NLS-2$
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return forColumn ? "VARCHAR" : "VARCHAR() FOR BIT DATA"; //$NON-NLS-1$ //$NON-NLS-2$
            case Types.TINYINT:
            case Types.SMALLINT:
                return "SMALLINT"; //$NON-NLS-1$
            case Types.INTEGER:
                return "INTEGER"; //$NON-NLS-1$
            case Types.BIGINT:
                return "BIGINT"; //$NON-NLS-1$
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "DECIMAL"; //$NON-NLS-1$
            case Types.REAL:
                return "REAL"; //$NON-NLS-1$
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE"; //$NON-NLS-1$
            case Types.DATE:
                return "DATE"; //$NON-NLS-1$
            case Types.TIME:
                return "TIME"; //$NON-NLS-1$
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP"; //$NON-NLS-1$
            case Types.BLOB:
                return "BLOB"; //$NON-NLS-1$
            case Types.CLOB:
                return "CLOB"; //$NON-NLS-1$
            // DB2 for iSeries at the release this stub reports, V05R04M0, has no BOOLEAN type, but
            // this stub still names one for BOOLEAN and BIT columns.
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN"; //$NON-NLS-1$
            default:
                return "VARCHAR"; //$NON-NLS-1$
        }
    }

    /**
     * Returns the precision of a column of a type as DB2 gives it: binary integers in decimal
     * digits, the rest as H2 gives it.
     */
    static int getPrecision(int type, int precision) {
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            default:
                return precision;
        }
    }

    /**
     * An open cursor: its rows, whether it stays open over a commit, the size of its blocks and
     * whether a row has been read ahead.
     */
    private static class Cursor {
        ResultSet rs;
        boolean hold;
        int blockSize;
        boolean hasRow;
    }

    /**
     * One client's session: its H2 connection and the database name it logged in to, its code
     * pages and its cursors by section.
     */
    private static class Session {
        Connection connection;
        String database;
        UtilTransliterator ddm;
        UtilTransliterator client;
        OutputStream out;
        ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(replyBytes);
        Map cursors = new HashMap();

        void serve(int command, DataInputStream request) throws IOException {
            try {
                String section = readSection(request);
                switch (command) {
                    case DRDAConstants.EXECUTE:
                        execute(section, request);
                        break;
                    case DRDAConstants.FETCH:
                        Cursor cursor = (Cursor)cursors.get(section);
                        if (cursor == null) {
                            throw new SQLException("The cursor is not open.", "24501", -501); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        sendBlock(section, cursor);
                        break;
                    case DRDAConstants.CLOSE:
                        closeCursor(section);
                        done(0);
                        break;
                    case DRDAConstants.COMMIT:
                    case DRDAConstants.ROLLBACK:
                        endUnitOfWork(command == DRDAConstants.COMMIT);
                        done(0);
                        break;
                    default:
                        // DB2 gives SQLCODE -30020 with SQLSTATE 58009; this stub pairs it with
                        // 08S01 instead.
                        throw new SQLException("Unknown command " + command + '.', "08S01", -30020); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } catch (SQLException e) {
                replyBytes.reset();
                sendError(e);
            }
        }

        /**
         * Reads the package and section of a statement's request (none for a commit or
         * rollback); sets the isolation of the package and returns the section's key.
         */
        private String readSection(DataInputStream request) throws IOException, SQLException {
            if (request.available() == 0) {
                return null;
            }
            String pkg = readDDM(request) + '.' + readDDM(request);
            int isolation = ISOLATIONS[Math.max(0, Math.min(ISOLATIONS.length - 1, pkg.charAt(pkg.length() - 3) - '1'))];
            if (connection.getTransactionIsolation() != isolation) {
                connection.setTransactionIsolation(isolation);
            }
            return pkg + '/' + request.readShort();
        }

        private void execute(String section, DataInputStream request) throws IOException, SQLException {
            int flags = request.readByte();
            Cursor cursor = new Cursor();
            cursor.hold = (flags & DRDAConstants.HOLD_CURSOR) != 0;
            cursor.blockSize = request.readInt();
            String sql = readText(request, client);
            String[] parameters = new String[request.readShort()];
            for (int i = 0; i < parameters.length; i++) {
                parameters[i] = request.readByte() != 0 ? null : readText(request, client);
            }
            closeCursor(section);
            sql = sql.trim();
            Matcher m = SET_SCHEMA.matcher(sql);
            if (m.matches()) {
                connection.setSchema(m.group(2).replace("''", "'")); //$NON-NLS-1$ //$NON-NLS-2$
                done(0);
                return;
            }
            m = SET_CLIENT.matcher(sql);
            if (m.matches()) {
                sql = "SET @CLIENT_" + m.group(1).toUpperCase(Locale.ENGLISH) + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$
                parameters = new String[] {m.group(2).replace("''", "'")}; //$NON-NLS-1$ //$NON-NLS-2$
            }
            m = SAVEPOINT.matcher(sql);
            if (m.matches()) {
                sql = m.group(1);
            }
            cursor.rs = runCatalogProcedure(sql, parameters);
            if (cursor.rs == null) {
                PreparedStatement statement = connection.prepareStatement(sql);
                for (int i = 0; i < parameters.length; i++) {
                    statement.setString(i + 1, parameters[i]);
                }
                if (!statement.execute()) {
                    int count = Math.max(statement.getUpdateCount(), 0);
                    statement.close();
                    if ((flags & DRDAConstants.CHAIN_COMMIT) != 0) {
                        endUnitOfWork(true);
                    }
                    done(count);
                    return;
                }
                cursor.rs = statement.getResultSet();
            }
            describe(cursor.rs.getMetaData());
            cursor.hasRow = cursor.rs.next();
            cursors.put(section, cursor);
            sendBlock(section, cursor);
        }

        private ResultSet runCatalogProcedure(String sql, String[] parameters) throws SQLException {
            Matcher m = CATALOG_CALL.matcher(sql);
            return m.matches() ? DRDACatalog.call(connection.getMetaData(), database, m.group(1).toUpperCase(Locale.ENGLISH), parameters) : null;
        }

        /**
         * Describes the columns of a cursor: name, label, table, DB2 type name, precision, scale
         * and whether nulls are allowed.
         */
        private void describe(ResultSetMetaData md) throws IOException, SQLException {
            reply.writeShort(DRDAConstants.DESCRIBE);
            reply.writeShort(md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++) {
                writeData(md.getColumnName(i));
                writeData(md.getColumnLabel(i));
                writeData(md.getTableName(i));
                writeDDM(getDB2Type(md.getColumnType(i), false));
                reply.writeInt(getPrecision(md.getColumnType(i), md.getPrecision(i)));
                reply.writeShort(md.getScale(i));
                reply.writeByte(md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1);
            }
        }

        /**
         * Sends rows of a cursor until the reply holds its block size, then whether more
         * follow; a cursor at its end is closed.
         */
        private void sendBlock(String section, Cursor cursor) throws IOException, SQLException {
            ResultSetMetaData md = cursor.rs.getMetaData();
            while (cursor.hasRow && replyBytes.size() < cursor.blockSize) {
                reply.writeShort(DRDAConstants.ROW);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    byte[] value = getValue(cursor.rs, i, md.getColumnType(i));
                    reply.writeByte(value == null ? 1 : 0);
                    if (value != null) {
                        reply.writeInt(value.length);
                        reply.write(value);
                    }
                }
                cursor.hasRow = cursor.rs.next();
            }
            reply.writeShort(DRDAConstants.END_BLOCK);
            reply.writeByte(cursor.hasRow ? 1 : 0);
            if (!cursor.hasRow) {
                closeCursor(section);
            }
            send();
        }

        /**
         * Returns a value as the client reads it: bytes as they are, CLOBs in UTF-16, the rest
         * as text in UTF-8; null for a null.
         */
        private static byte[] getValue(ResultSet rs, int column, int type) throws SQLException {
            if (rs.getObject(column) == null) {
                return null;
            }
            switch (type) {
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    return rs.getBytes(column);
                case Types.CLOB:
                    return rs.getString(column).getBytes(StandardCharsets.UTF_16BE);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return rs.getBigDecimal(column).toPlainString().getBytes(StandardCharsets.UTF_8);
                case Types.DATE:
                    return rs.getDate(column).toString().getBytes(StandardCharsets.UTF_8);
                case Types.TIME:
                    return rs.getTime(column).toString().getBytes(StandardCharsets.UTF_8);
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    return rs.getTimestamp(column).toString().getBytes(StandardCharsets.UTF_8);
                default:
                    return rs.getString(column).getBytes(StandardCharsets.UTF_8);
            }
        }

        private void closeCursor(String section) throws SQLException {
            Cursor cursor = (Cursor)cursors.remove(section);
            if (cursor != null) {
                Statement statement = cursor.rs.getStatement();
                cursor.rs.close();
                if (statement != null) {
                    statement.close();
                }
            }
        }

        /**
         * Commits or rolls back; the cursors not held over a commit are closed.
         */
        private void endUnitOfWork(boolean commit) throws SQLException {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            Object[] sections = cursors.keySet().toArray();
            for (int i = 0; i < sections.length; i++) {
                if (!commit || !((Cursor)cursors.get(sections[i])).hold) {
                    closeCursor((String)sections[i]);
                }
            }
        }

        void done(int count) throws IOException {
            reply.writeShort(DRDAConstants.DONE);
            reply.writeInt(count);
            send();
        }

        void sendError(SQLException e) throws IOException {
            reply.writeShort(DRDAConstants.ERROR);
            reply.writeInt(e.getErrorCode());
            writeDDM(e.getSQLState() == null ? "HY000" : e.getSQLState()); //$NON-NLS-1$
            writeDDM(String.valueOf(e.getMessage()));
            send();
        }

        /**
         * Sends the reply built so far as one frame.
         */
        void send() throws IOException {
            DataOutputStream frame = new DataOutputStream(out);
            frame.writeInt(replyBytes.size());
            replyBytes.writeTo(frame);
            frame.flush();
            replyBytes.reset();
        }

        String readDDM(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readShort()];
            in.readFully(b);
            return ddm.decode(b, 0, b.length);
        }

        private static String readText(DataInputStream in, UtilTransliterator codePage) throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return codePage.decode(b, 0, b.length);
        }

        void writeDDM(String s) throws IOException {
            byte[] b = ddm.encode(s);
            reply.writeShort(b.length);
            reply.write(b);
        }

        private void writeData(String s) throws IOException {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
            reply.writeShort(b.length);
            reply.write(b);
        }

        /**
         * Closes the cursors and the H2 connection; an open transaction is rolled back.
         */
        void end() {
            try {
                for (Iterator i = cursors.keySet().iterator(); i.hasNext();) {
                    ((Cursor)cursors.get(i.next())).rs.close();
                }
                if (connection != null) {
                    connection.rollback();
                    connection.close();
                }
            } catch (SQLException e) {
                // the session is over either way
            }
        }
    }
}
