/*
 * STAND-IN. Part of the stand-in database server (see StandInServer): it answers the requests of
 * the stand-in Sybase TDS communication (com.brabelia.jdbc.sybase.tds.SybaseTDSCommunication) in
 * the framing that class describes. It keeps a Sybase session: the login puts it in the database
 * master, whose dbo.syscharsets, dbo.sysconfigures and dbo.sysprocesses it fills; SQL runs on H2
 * (master.dbo.x names the master's tables) after the session's own statements are taken out: the
 * transaction statements (begin, commit, rollback, save transaction), use, the set statements
 * (textsize, chained, transaction isolation level, clientname, clienthostname, clientapplname) and
 * the session's @@ values.
 */
package com.brabelia.standin;

import com.brabelia.jdbc.sybase.tds.SybaseTDSCommunication;
import com.brabelia.jdbc.sybase.tds.SybaseTDSRequest;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Sybase side of the stand-in server.
 */
public class SybaseProtocol extends StandInProtocol {

    /** H2's dialect nearest to Sybase's, names kept as written; value is a column of sysconfigures. */
    private static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=VALUE"; //$NON-NLS-1$
    private static final String MASTER = "master"; //$NON-NLS-1$
    /** What the server tells of itself: version, page size, capabilities, character sets. */
    static final int MAJOR_VERSION = 15;
    static final int MINOR_VERSION = 7;
    static final int PAGE_SIZE = 2048;
    private static final int[] CAPABILITIES = {59, 66, 71};
    private static final int[] CHARSET_IDS = {1, 190};
    private static final String[] CHARSETS = {"iso_1", "utf8"}; //$NON-NLS-1$ //$NON-NLS-2$
    /** The default character set (sysconfigures config 131). */
    private static final int DEFAULT_CHARSET = 190;
    private static final int CONFIG_DEFAULT_CHARSET = 131;
    /** Sybase isolation levels 0 to 3, and the java.sql.Connection levels of H2's. */
    private static final String[] ISOLATIONS = {"read uncommitted", "read committed", "repeatable read", "serializable"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    private static final int[] JDBC_ISOLATIONS = {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
        Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE};
    private static final String[] CLIENT_INFO = {"clientname", "clienthostname", "clientapplname"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final Pattern TRANSACTION = Pattern.compile(
        "\\s*(begin|commit|rollback|save)\\b(?:\\s+(?:tran|transaction|work)\\b)?(?:\\s+(?!(?:begin|commit|rollback|save)\\b)(\\w+))?\\s*", //$NON-NLS-1$
        Pattern.CASE_INSENSITIVE);
    private static final Pattern USE = Pattern.compile("use\\s+(\\S+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern SET = Pattern.compile("set\\s+(\\w+)\\s+(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$
    private static final Pattern ISOLATION = Pattern.compile("isolation\\s+level\\s+(\\w+(?: \\w+)?)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'"); //$NON-NLS-1$
    private static final Pattern GLOBAL = Pattern.compile("@@(\\w+)"); //$NON-NLS-1$
    private static final Pattern MASTER_NAME = Pattern.compile("\\bmaster\\.dbo\\.", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    /** Message numbers and severity of the errors of this server. */
    private static final int SYNTAX_ERROR = 102;
    private static final int UNKNOWN_VARIABLE = 137;
    private static final int LOGIN_FAILED = 4002;
    private static final int ERROR_SEVERITY = 16;

    private static int sessions;

    public boolean accepts(byte[] head) {
        // the header of a LOGIN packet that is its message's last
        return head[0] == SybaseTDSCommunication.LOGIN && head[1] == SybaseTDSCommunication.LAST;
    }

    public void serve(StandInServer server, InputStream in, OutputStream out) throws IOException {
        Session session = new Session();
        session.server = server;
        session.in = new DataInputStream(in);
        session.out = out;
        try {
            if (session.login()) {
                while (session.serve()) {
                    // the next request
                }
            }
        } finally {
            session.end();
        }
    }

    /**
     * One client's session.
     */
    private class Session {
        StandInServer server;
        DataInputStream in;
        OutputStream out;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream tokens = new DataOutputStream(reply);
        UtilTransliterator charset;
        int packetSize;
        String user;
        String password;
        int spid;
        /** The master database, for its system tables, and the database in use. */
        Connection master;
        Connection connection;
        String database = MASTER;
        Map options = new HashMap();
        Map savepoints = new HashMap();
        int textSize = Integer.MAX_VALUE;
        int isolation = 1;
        int tranCount;
        boolean chained;

        /**
         * Reads the login and answers it; false when it is refused.
         */
        boolean login() throws IOException {
            DataInputStream login = readMessage();
            try {
                charset = UtilTransliterator.GetNewTransliterator(SybaseTDSCommunication.LOGIN_CHARSET);
                user = readString(login);
                password = readString(login);
                String authentication = readString(login);
                readString(login);
                packetSize = login.readInt();
                if (authentication.length() > 0 && !authentication.equalsIgnoreCase("none")) { //$NON-NLS-1$
                    throw new SQLException("Login failed: authentication method " + authentication + " is not available.", //$NON-NLS-1$ //$NON-NLS-2$
                        StandInServer.LOGIN_FAILED, LOGIN_FAILED);
                }
                master = server.openDatabase(SybaseProtocol.this, user, password, MASTER, H2_SETTINGS);
                connection = server.openDatabase(SybaseProtocol.this, user, password, MASTER, H2_SETTINGS);
                spid = setUpMaster();
                charset = UtilTransliterator.GetNewTransliterator(CHARSETS[Arrays.binarySearch(CHARSET_IDS, DEFAULT_CHARSET)]);
            } catch (SQLException e) {
                error(e);
                done(0, 0);
                send();
                return false;
            } catch (UtilException e) {
                throw new IOException(e);
            }
            tokens.writeByte(SybaseTDSRequest.LOGINACK);
            tokens.writeByte(MAJOR_VERSION);
            tokens.writeByte(MINOR_VERSION);
            tokens.writeByte(SybaseTDSRequest.CAPABILITY);
            tokens.writeByte(1);
            tokens.writeByte(1);
            byte[] mask = new byte[16];
            for (int i = 0; i < CAPABILITIES.length; i++) {
                mask[CAPABILITIES[i] / 8] |= 1 << CAPABILITIES[i] % 8;
            }
            tokens.writeByte(mask.length);
            tokens.write(mask);
            envChange(MASTER, ""); //$NON-NLS-1$
            done(0, 0);
            send();
            return true;
        }

        /**
         * Fills the system tables of master and adds the session to its processes; returns its id.
         */
        private int setUpMaster() throws SQLException {
            synchronized (SybaseProtocol.class) {
                Statement s = master.createStatement();
                s.execute("create schema if not exists dbo"); //$NON-NLS-1$
                s.execute("create table if not exists dbo.syscharsets (id int primary key, name varchar(30))"); //$NON-NLS-1$
                s.execute("create table if not exists dbo.sysconfigures (config int primary key, value int)"); //$NON-NLS-1$
                s.execute("create table if not exists dbo.sysprocesses (spid int primary key, clientname varchar(30), clienthostname varchar(30), clientapplname varchar(30))"); //$NON-NLS-1$
                s.close();
                for (int i = 0; i < CHARSETS.length; i++) {
                    update("merge into dbo.syscharsets key (id) values (?, ?)", new Object[] {Integer.valueOf(CHARSET_IDS[i]), CHARSETS[i]}); //$NON-NLS-1$
                }
                update("merge into dbo.sysconfigures key (config) values (?, ?)", //$NON-NLS-1$
                    new Object[] {Integer.valueOf(CONFIG_DEFAULT_CHARSET), Integer.valueOf(DEFAULT_CHARSET)});
                update("insert into dbo.sysprocesses (spid) values (?)", new Object[] {Integer.valueOf(++sessions)}); //$NON-NLS-1$
                return sessions;
            }
        }

        private void update(String sql, Object[] values) throws SQLException {
            PreparedStatement ps = master.prepareStatement(sql);
            try {
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }

        /**
         * Answers one request; false when the session ends.
         */
        boolean serve() throws IOException {
            DataInputStream request = readMessage();
            int token = request.readUnsignedByte();
            boolean more = true;
            // Any token but LANGUAGE and OPTIONCMD is taken for LOGOUT and ends the session, so
            // requests Sybase also serves, such as remote procedure calls, close the connection
            // here.
            if (token == SybaseTDSRequest.LANGUAGE) {
                byte[] sql = new byte[request.readInt()];
                request.readFully(sql);
                language(charset.decode(sql, 0, sql.length));
            } else if (token == SybaseTDSRequest.OPTIONCMD) {
                options.put(Integer.valueOf(request.readUnsignedByte()), Boolean.valueOf(request.readUnsignedByte() != 0));
                done(0, 0);
            } else {
                // LOGOUT
                end();
                done(0, 0);
                more = false;
            }
            try {
                send();
            } catch (IOException e) {
                if (more) {
                    throw e;
                }
            }
            return more;
        }

        /**
         * Runs a batch: its leading transaction statements, then the rest as one statement.
         */
        private void language(String sql) throws IOException {
            Matcher m = TRANSACTION.matcher(sql);
            int at = 0;
            try {
                while (at < sql.length() && m.region(at, sql.length()).lookingAt()) {
                    transaction(m.group(1).toLowerCase(Locale.ENGLISH), m.group(2));
                    at = m.end();
                    done(SybaseTDSRequest.DONE_MORE, 0);
                }
                // Transaction statements are split off only at the start of the batch: one that
                // follows other SQL, or a use or set after it, reaches H2 inside that SQL, while
                // Sybase runs each statement of a batch in turn.
                statement(sql.substring(at).trim());
            } catch (SQLException e) {
                error(e);
                done(0, 0);
            }
        }

        /**
         * Runs a transaction statement: Sybase nests begin and commit (@@trancount); in chained
         * mode a transaction is always open.
         */
        private void transaction(String verb, String name) throws SQLException {
            if (verb.equals("begin")) { //$NON-NLS-1$
                connection.setAutoCommit(false);
                tranCount++;
            } else if (verb.equals("save")) { //$NON-NLS-1$
                savepoints.put(name, connection.setSavepoint(name));
            } else if (verb.equals("rollback") && name != null) { //$NON-NLS-1$
                java.sql.Savepoint savepoint = (java.sql.Savepoint)savepoints.get(name);
                if (savepoint == null) {
                    throw new SQLException("No savepoint named " + name + '.', "3B001", 628); //$NON-NLS-1$ //$NON-NLS-2$
                }
                connection.rollback(savepoint);
            } else if (verb.equals("commit") && tranCount > 1) { //$NON-NLS-1$
                tranCount--;
            } else {
                if (verb.equals("commit")) { //$NON-NLS-1$
                    connection.commit();
                } else {
                    connection.rollback();
                }
                tranCount = 0;
                savepoints.clear();
                connection.setAutoCommit(!chained);
            }
        }

        /**
         * Runs one statement, ending the reply.
         */
        private void statement(String sql) throws SQLException, IOException {
            Matcher m = USE.matcher(sql);
            if (m.matches()) {
                Connection c = server.openDatabase(SybaseProtocol.this, user, password, m.group(1), H2_SETTINGS);
                close(connection);
                connection = c;
                connection.setAutoCommit(!chained);
                envChange(m.group(1), database);
                database = m.group(1);
                done(0, 0);
                return;
            }
            m = SET.matcher(sql);
            if (sql.length() == 0 || m.matches() && set(m.group(1).toLowerCase(Locale.ENGLISH), m.group(2).trim())) {
                done(0, 0);
                return;
            }
            query(sql);
        }

        /**
         * Runs a set statement of the session; false when it is not one.
         */
        private boolean set(String name, String value) throws SQLException {
            if (name.equals("textsize")) { //$NON-NLS-1$
                textSize = Integer.parseInt(checkSyntax(value, value.matches("\\d+"))); //$NON-NLS-1$
            } else if (name.equals("chained")) { //$NON-NLS-1$
                chained = checkSyntax(value, value.matches("(?i)on|off")).equalsIgnoreCase("on"); //$NON-NLS-1$ //$NON-NLS-2$
                // Given inside a transaction, the new mode is accepted and only reaches the
                // connection when that transaction ends, whereas Sybase refuses set chained within
                // a transaction.
                connection.setAutoCommit(!chained && tranCount == 0);
            } else if (name.equals("transaction")) { //$NON-NLS-1$
                Matcher m = ISOLATION.matcher(value);
                String level = m.matches() ? m.group(1).toLowerCase(Locale.ENGLISH) : ""; //$NON-NLS-1$
                int n = level.matches("[0-3]") ? Integer.parseInt(level) : Arrays.asList(ISOLATIONS).indexOf(level); //$NON-NLS-1$
                checkSyntax(value, n >= 0);
                connection.setTransactionIsolation(JDBC_ISOLATIONS[n]);
                isolation = n;
            } else if (Arrays.asList(CLIENT_INFO).contains(name)) {
                Matcher m = LITERAL.matcher(value);
                checkSyntax(value, m.matches());
                update("update dbo.sysprocesses set " + name + " = ? where spid = ?", //$NON-NLS-1$ //$NON-NLS-2$
                    new Object[] {m.group(1).replace("''", "'"), Integer.valueOf(spid)}); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                // Any other option, such as nocount, which Sybase accepts, isn't handled here and
                // goes on to H2 as SQL.
                return false;
            }
            return true;
        }

        private String checkSyntax(String value, boolean valid) throws SQLException {
            if (!valid) {
                throw new SQLException("Incorrect syntax near '" + value + "'.", "42000", SYNTAX_ERROR); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return value;
        }

        /**
         * Runs SQL on H2, with the session's @@ values put in; the rows of a query go back with
         * their description.
         */
        private void query(String sql) throws SQLException, IOException {
            Matcher m = GLOBAL.matcher(sql);
            StringBuffer b = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(b, Integer.toString(getGlobal(m.group(1).toLowerCase(Locale.ENGLISH))));
            }
            m.appendTail(b);
            Connection target = connection;
            m = MASTER_NAME.matcher(b);
            // A single master.dbo. name sends the whole statement to the master connection, so one
            // statement can't also reach tables of the database in use, as Sybase allows with
            // database.owner.table names.
            if (m.find()) {
                target = master;
                sql = m.replaceAll("dbo."); //$NON-NLS-1$
            } else {
                sql = b.toString();
            }
            Statement s = target.createStatement();
            try {
                boolean isQuery = s.execute(sql);
                for (SQLWarning w = s.getWarnings(); w != null; w = w.getNextWarning()) {
                    message(w, SybaseTDSRequest.MAX_WARNING_SEVERITY);
                }
                if (isQuery) {
                    rows(s.getResultSet());
                } else {
                    done(SybaseTDSRequest.DONE_COUNT, s.getUpdateCount());
                }
            } finally {
                s.close();
            }
        }

        private int getGlobal(String name) throws SQLException {
            if (name.equals("maxpagesize")) { //$NON-NLS-1$
                return PAGE_SIZE;
            } else if (name.equals("isolation")) { //$NON-NLS-1$
                return isolation;
            } else if (name.equals("textsize")) { //$NON-NLS-1$
                return textSize;
            } else if (name.equals("trancount")) { //$NON-NLS-1$
                // Only begin raises the count, so in chained mode, after a statement that changes
                // data, this stays 0, where Sybase, having begun the transaction itself, reports
                // 1.
                return tranCount;
            } else if (name.equals("tranchained")) { //$NON-NLS-1$
                return chained ? 1 : 0;
            } else if (name.equals("spid")) { //$NON-NLS-1$
                return spid;
            }
            // Six names are known here and each goes into the SQL as an integer; others that
            // Sybase answers, such as @@version or @@servername, give error 137.
            throw new SQLException("Must declare variable '@@" + name + "'.", "42000", UNKNOWN_VARIABLE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        /**
         * Sends a query's description (ROWFMT), its rows (ROW) and their count. Text and image
         * values are cut to the session's textsize.
         */
        private void rows(ResultSet rs) throws SQLException, IOException {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            tokens.writeByte(SybaseTDSRequest.ROWFMT);
            tokens.writeShort(count);
            for (int i = 1; i <= count; i++) {
                writeString(md.getColumnLabel(i));
                tokens.writeByte(md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1);
                tokens.writeInt(md.getColumnType(i));
                writeString(getTypeName(md, i));
                tokens.writeInt(md.getPrecision(i));
                tokens.writeInt(md.getScale(i));
                tokens.writeInt(md.getColumnDisplaySize(i));
            }
            int rows = 0;
            for (; rs.next(); rows++) {
                tokens.writeByte(SybaseTDSRequest.ROW);
                for (int i = 1; i <= count; i++) {
                    int type = md.getColumnType(i);
                    boolean binary = type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
                    Object value = rs.getObject(i);
                    byte[] v = value == null ? null : binary ? rs.getBytes(i)
                        : charset.encode(value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : rs.getString(i));
                    if (v != null && (type == Types.CLOB || type == Types.BLOB || type == Types.LONGVARCHAR || type == Types.LONGVARBINARY)) {
                        v = Arrays.copyOf(v, Math.min(v.length, textSize));
                    }
                    tokens.writeInt(v == null ? -1 : v.length);
                    if (v != null) {
                        tokens.write(v);
                    }
                }
            }
            done(SybaseTDSRequest.DONE_COUNT, rows);
        }

        /**
         * Returns the Sybase name of a column's type.
         */
        private String getTypeName(ResultSetMetaData md, int column) throws SQLException {
            switch (md.getColumnType(column)) {
                case Types.INTEGER:
                    return "int"; //$NON-NLS-1$
                case Types.VARCHAR:
                    return "varchar"; //$NON-NLS-1$
                case Types.DOUBLE:
                    return "float"; //$NON-NLS-1$
                case Types.TIMESTAMP:
                    return "datetime"; //$NON-NLS-1$
                case Types.BOOLEAN:
                    return "bit"; //$NON-NLS-1$
                case Types.CLOB:
                    return "text"; //$NON-NLS-1$
                case Types.BLOB:
                    return "image"; //$NON-NLS-1$
                default:
                    return md.getColumnTypeName(column).toLowerCase(Locale.ENGLISH);
            }
        }

        /**
         * ENVCHANGE of the database.
         */
        private void envChange(String value, String old) throws IOException {
            tokens.writeByte(SybaseTDSRequest.ENVCHANGE);
            tokens.writeByte(SybaseTDSRequest.ENV_DATABASE);
            writeString(value);
            writeString(old);
        }

        private void done(int status, int count) throws IOException {
            tokens.writeByte(SybaseTDSRequest.DONE);
            tokens.writeShort(status);
            tokens.writeInt(count);
        }

        private void error(SQLException e) throws IOException {
            message(e, ERROR_SEVERITY);
        }

        /**
         * EED of an error or warning.
         */
        private void message(SQLException e, int severity) throws IOException {
            tokens.writeByte(SybaseTDSRequest.EED);
            tokens.writeInt(e.getErrorCode());
            tokens.writeByte(severity);
            writeString(e.getSQLState() == null ? "HY000" : e.getSQLState()); //$NON-NLS-1$
            writeString(String.valueOf(e.getMessage()));
        }

        private void writeString(String s) throws IOException {
            byte[] b = charset.encode(s);
            tokens.writeShort(b.length);
            tokens.write(b);
        }

        private String readString(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readUnsignedShort()];
            in.readFully(b);
            return charset.decode(b, 0, b.length);
        }

        /**
         * Reads the packets of the next message and returns their bodies.
         */
        private DataInputStream readMessage() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] header = new byte[SybaseTDSCommunication.HEADER_LENGTH];
            do {
                in.readFully(header);
                byte[] b = new byte[((header[2] & 0xff) << 8 | header[3] & 0xff) - header.length];
                in.readFully(b);
                body.write(b);
            } while ((header[1] & SybaseTDSCommunication.LAST) == 0);
            return new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
        }

        /**
         * Sends the reply's tokens in REPLY packets of the session's packet size.
         */
        private void send() throws IOException {
            byte[] message = reply.toByteArray();
            reply.reset();
            int off = 0;
            do {
                int len = Math.min(message.length - off, packetSize - SybaseTDSCommunication.HEADER_LENGTH);
                int total = len + SybaseTDSCommunication.HEADER_LENGTH;
                boolean last = off + len == message.length;
                out.write(new byte[] {SybaseTDSCommunication.REPLY, (byte)(last ? SybaseTDSCommunication.LAST : 0),
                    (byte)(total >> 8), (byte)total, 0, 0, 0, 0});
                out.write(message, off, len);
                off += len;
            } while (off < message.length);
            out.flush();
        }

        /**
         * Ends the session: its process leaves master, an open transaction is rolled back.
         */
        void end() {
            try {
                if (master != null && !master.isClosed()) {
                    update("delete from dbo.sysprocesses where spid = ?", new Object[] {Integer.valueOf(spid)}); //$NON-NLS-1$
                }
            } catch (SQLException e) {
                // the session is over either way
            }
            close(connection);
            close(master);
        }

        private void close(Connection c) {
            try {
                if (c != null && !c.isClosed()) {
                    if (!c.getAutoCommit()) {
                        c.rollback();
                    }
                    c.close();
                }
            } catch (SQLException e) {
                // the session is over either way
            }
        }
    }
}
