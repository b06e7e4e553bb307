/*
 * STAND-IN. Part of the stand-in database server (see StandInServer): it answers the requests of
 * the stand-in Informix SQLI communication (com.brabelia.jdbc.informix.sqli
 * .InformixSQLICommunication) in the framing that class describes, running their SQL on H2 and
 * describing each query's columns in the layout that InformixColumn.readColumnInfo reads.
 */
package com.brabelia.standin;

import com.brabelia.jdbc.informix.sqli.InformixSQLICommunication;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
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
 * The Informix side of the stand-in server.
 */
public class InformixProtocol extends StandInProtocol {

    /** Informix SQL names its objects in lower case. */
    private static final String H2_SETTINGS = ";DATABASE_TO_LOWER=TRUE"; //$NON-NLS-1$
    /**
     * Only the four bare levels are caught here and set on the H2 connection; forms Informix also
     * accepts, such as dirty read with warning or a trailing retain update locks, don't match and
     * go to H2 as ordinary SQL.
     */
    private static final Pattern SET_ISOLATION = Pattern.compile(
        "\\s*set\\s+isolation\\s+to\\s+(dirty read|committed read|cursor stability|repeatable read)\\s*", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final String[] ISOLATIONS = {"dirty read", "committed read", null, "cursor stability", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        null, null, null, "repeatable read"}; //$NON-NLS-1$
    /** Informix datetime qualifiers: the number of digits, then the first and last unit. */
    private static final int YEAR = 0;
    private static final int HOUR = 6;
    private static final int SECOND = 10;

    public boolean accepts(byte[] head) {
        return Arrays.equals(head, InformixSQLICommunication.LOGIN_MAGIC);
    }

    public void serve(StandInServer server, InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(output));
        in.readFully(new byte[InformixSQLICommunication.LOGIN_MAGIC.length]);
        Session session = new Session();
        session.out = out;
        try {
            session.codeSet = UtilTransliterator.GetNewTransliterator(readString(in, in.readShort(), null));
            String[] login = new String[4];
            for (int i = 0; i < login.length; i++) {
                login[i] = readString(in, in.readShort(), session.codeSet);
            }
            session.connection = server.openDatabase(this, login[0], login[1], login[3], H2_SETTINGS);
        } catch (UtilException e) {
            session.error(new SQLException(e.getMessage(), "22023", e.getNumber())); //$NON-NLS-1$
            return;
        } catch (SQLException e) {
            session.error(e);
            return;
        }
        try {
            session.done(0);
            while (session.serve(in.readShort(), in)) {
                // the next request
            }
        } finally {
            session.end();
        }
    }

    private static String readString(DataInputStream in, int length, UtilTransliterator codeSet) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return codeSet == null ? new String(b, "ISO-8859-1") : codeSet.decode(b, 0, length); //$NON-NLS-1$
    }

    /**
     * Returns the Informix type code, extended id and qualifier of a column of H2's.
     */
    static int[] getInformixType(ResultSetMetaData md, int column) throws SQLException {
        int precision = md.getPrecision(column);
        switch (md.getColumnType(column)) {
            case Types.CHAR:
                return new int[] {0, 0, precision};
            case Types.TINYINT:
            case Types.SMALLINT:
                return new int[] {1, 0, 0};
            case Types.INTEGER:
                return new int[] {2, 0, 0};
            case Types.DOUBLE:
            case Types.FLOAT:
                return new int[] {3, 0, 0};
            case Types.REAL:
                return new int[] {4, 0, 0};
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new int[] {5, 0, (Math.min(precision, 32) << 8) + md.getScale(column)};
            case Types.DATE:
                return new int[] {7, 0, 0};
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                int fraction = Math.min(md.getScale(column), 5);
                return new int[] {10, 0, qualifier(14 + fraction, YEAR, fraction == 0 ? SECOND : SECOND + fraction)};
            case Types.TIME:
                return new int[] {10, 0, qualifier(6, HOUR, SECOND)};
            case Types.VARCHAR:
                return precision <= 255 ? new int[] {13, 0, precision} : new int[] {40, 1, 0};
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new int[] {11, 0, 0};
            case Types.BLOB:
                return new int[] {41, 10, 0};
            case Types.CLOB:
                return new int[] {41, 11, 0};
            case Types.BOOLEAN:
            case Types.BIT:
                return new int[] {45, 0, 0};
            case Types.BIGINT:
                return new int[] {17, 0, 0};
            default:
                if (md.getColumnTypeName(column).toUpperCase(Locale.ENGLISH).startsWith("INTERVAL")) { //$NON-NLS-1$
                    return new int[] {14, 0, 0};
                }
                return new int[] {40, 1, 0};
        }
    }

    private static int qualifier(int digits, int first, int last) {
        return (digits << 8) | (first << 4) | last;
    }

    /**
     * One client's session: its H2 connection and the open cursors by statement id.
     */
    private static class Session {
        Connection connection;
        UtilTransliterator codeSet;
        DataOutputStream out;
        Map cursors = new HashMap();

        /**
         * Answers one request; returns false when the client ends the session.
         */
        boolean serve(int command, DataInputStream in) throws IOException {
            try {
                switch (command) {
                    case InformixSQLICommunication.EXECUTE:
                        Integer id = Integer.valueOf(in.readShort());
                        execute(id, readString(in, in.readInt(), codeSet));
                        break;
                    case InformixSQLICommunication.FETCH:
                        // A statement id with no open cursor answers END, as a cursor at its end
                        // would, where Informix reports an error for a fetch on a cursor that
                        // isn't open.
                        fetch((ResultSet)cursors.get(Integer.valueOf(in.readShort())));
                        break;
                    case InformixSQLICommunication.CLOSE:
                        closeCursor(Integer.valueOf(in.readShort()));
                        done(0);
                        break;
                    case InformixSQLICommunication.BEGIN:
                        connection.setAutoCommit(false);
                        done(0);
                        break;
                    case InformixSQLICommunication.COMMIT:
                        connection.commit();
                        connection.setAutoCommit(true);
                        done(0);
                        break;
                    case InformixSQLICommunication.ROLLBACK:
                        connection.rollback();
                        connection.setAutoCommit(true);
                        done(0);
                        break;
                    default:
                        return false;
                }
            } catch (SQLException e) {
                error(e);
            }
            return true;
        }

        private void execute(Integer id, String sql) throws SQLException, IOException {
            closeCursor(id);
            Matcher isolation = SET_ISOLATION.matcher(sql);
            if (isolation.matches()) {
                // The index plus one is the java.sql.Connection level: dirty read 0+1=1 (read
                // uncommitted), committed read 2, cursor stability 3+1=4 (repeatable read),
                // repeatable read 7+1=8 (serializable); so cursor stability, which in Informix
                // holds a lock only on the row at the cursor, runs here at H2's stronger
                // repeatable read.
                connection.setTransactionIsolation(Arrays.asList(ISOLATIONS).indexOf(isolation.group(1).toLowerCase(Locale.ENGLISH)) + 1);
                done(0);
                return;
            }
            Statement statement = connection.createStatement();
            try {
                if (!statement.execute(sql)) {
                    done(statement.getUpdateCount());
                    statement.close();
                    return;
                }
            } catch (SQLException e) {
                statement.close();
                throw e;
            }
            ResultSet rs = statement.getResultSet();
            cursors.put(id, rs);
            describe(rs.getMetaData());
        }

        /**
         * Sends the columns of a query in the layout of InformixColumn.readColumnInfo, then the
         * table of their names, each ended by a NUL byte.
         */
        private void describe(ResultSetMetaData md) throws SQLException, IOException {
            int count = md.getColumnCount();
            out.writeShort(InformixSQLICommunication.DESCRIBE);
            out.writeShort(count);
            ByteArrayOutputStream names = new ByteArrayOutputStream();
            int dataOffset = 0;
            for (int i = 1; i <= count; i++) {
                int[] type = getInformixType(md, i);
                out.writeShort(names.size());
                out.writeInt(dataOffset);
                out.writeShort(type[0] | (md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0x100 : 0));
                out.writeInt(type[1]);
                writeString(""); //$NON-NLS-1$
                writeString(""); //$NON-NLS-1$
                out.writeShort(0);
                out.writeShort(0);
                out.writeInt(0);
                out.writeInt(type[2]);
                names.write(codeSet.encode(md.getColumnLabel(i)));
                names.write(0);
                dataOffset += md.getColumnDisplaySize(i);
            }
            out.writeShort(names.size());
            names.writeTo(out);
            out.flush();
        }

        /**
         * Sends the next row, each value as a null flag and its text, or END.
         */
        private void fetch(ResultSet rs) throws SQLException, IOException {
            if (rs == null || !rs.next()) {
                out.writeShort(InformixSQLICommunication.END);
                out.flush();
                return;
            }
            out.writeShort(InformixSQLICommunication.ROW);
            int count = rs.getMetaData().getColumnCount();
            for (int i = 1; i <= count; i++) {
                Object value = rs.getObject(i);
                out.writeByte(value == null ? 1 : 0);
                if (value != null) {
                    byte[] b = codeSet.encode(value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : rs.getString(i));
                    out.writeInt(b.length);
                    out.write(b);
                }
            }
            out.flush();
        }

        private void closeCursor(Integer id) throws SQLException {
            ResultSet rs = (ResultSet)cursors.remove(id);
            if (rs != null) {
                rs.getStatement().close();
            }
        }

        void done(int rows) throws IOException {
            out.writeShort(InformixSQLICommunication.DONE);
            out.writeInt(rows);
            out.flush();
        }

        void error(SQLException e) throws IOException {
            out.writeShort(InformixSQLICommunication.ERROR);
            // The number goes out as the SQLException carries it, such as H2's own code or
            // StandInServer's 28000 and 3000, which are positive, where Informix reports its
            // errors as negative numbers.
            out.writeInt(e.getErrorCode());
            writeString(e.getSQLState() == null ? "HY000" : e.getSQLState()); //$NON-NLS-1$
            writeString(String.valueOf(e.getMessage()));
            out.flush();
        }

        private void writeString(String s) throws IOException {
            byte[] b = codeSet == null ? s.getBytes("ISO-8859-1") : codeSet.encode(s); //$NON-NLS-1$
            out.writeShort(b.length);
            out.write(b);
        }

        /**
         * Closes the cursors and the H2 connection; an open transaction is rolled back.
         */
        void end() {
            try {
                for (Iterator i = cursors.keySet().iterator(); i.hasNext();) {
                    ((ResultSet)cursors.get(i.next())).getStatement().close();
                }
                if (connection != null) {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                    connection.close();
                }
            } catch (SQLException e) {
                // the session is over either way
            }
        }
    }
}
