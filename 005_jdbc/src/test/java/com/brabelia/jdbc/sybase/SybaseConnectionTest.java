package com.brabelia.jdbc.sybase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brabelia.standin.StandInServer;

import java.io.DataInputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Sybase driver against the stand-in server, as a user of the driver runs it.
 */
public class SybaseConnectionTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port; sa and secret are the login the tests use, and the server
        // refuses a wrong password.
        server = new StandInServer(0, "sa", "secret").start(); //$NON-NLS-1$ //$NON-NLS-2$
        Class.forName(SybaseDriver.class.getName());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static String url(String properties) {
        // properties is appended right after the port, so it must be empty or start with a
        // semicolon.
        return "jdbc:brabelia:sybase://localhost:" + server.getPort() + properties; //$NON-NLS-1$
    }

    private static Connection connect(String properties) throws SQLException {
        return DriverManager.getConnection(url(properties), "sa", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Joins the first column of every row with single spaces, so rows 2, 3 and 5 give 2 3 5 and an
     * empty result gives an empty string; the statement is closed before returning.
     */
    private static String queryString(Connection c, String sql) throws SQLException {
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery(sql);
        StringBuffer b = new StringBuffer();
        while (rs.next()) {
            b.append(b.length() > 0 ? " " : "").append(rs.getString(1)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        s.close();
        return b.toString();
    }

    /**
     * Passes only if connecting fails with exactly this error code, SQL state and message; if the
     * connection opens, fail throws.
     */
    private static void assertError(String url, int code, String state, String message) {
        try {
            DriverManager.getConnection(url, "sa", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
            fail();
        } catch (SQLException e) {
            assertEquals(code, e.getErrorCode());
            assertEquals(state, e.getSQLState());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void connectsToTheDatabaseInTheServersCharacterSet() throws Exception {
        Connection c = connect(";databaseName=shop"); //$NON-NLS-1$
        // getCatalog follows the database in use: first the one in the URL, then the one set
        // through setCatalog, then the one named in a use statement sent as plain SQL.
        assertEquals("shop", c.getCatalog()); //$NON-NLS-1$
        c.setCatalog("nursery"); //$NON-NLS-1$
        assertEquals("nursery", c.getCatalog()); //$NON-NLS-1$
        c.createStatement().execute("use shop"); //$NON-NLS-1$
        assertEquals("shop", c.getCatalog()); //$NON-NLS-1$
        // This server's character set, as the connection recorded it, is utf8.
        assertEquals("utf8", ((SybaseConnection)c).serverDefaultCharSet); //$NON-NLS-1$
        // the server sends its strings in utf8: read as iso_1 this would be "cafÃ©"
        assertEquals("caf\u00e9", queryString(c, "select 'caf\u00e9'")); //$NON-NLS-1$ //$NON-NLS-2$
        c.close();
        // character data in the character set of codePageOverride, the rest in the server's
        c = connect(";codePageOverride=iso_1"); //$NON-NLS-1$
        assertEquals("caf\u00c3\u00a9", queryString(c, "select 'caf\u00e9'")); //$NON-NLS-1$ //$NON-NLS-2$
        c.close();
        assertError(url(";codePageOverride=klingon"), 1003, "08001", "The character set is not supported."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // With no port after the host, the URL lacks portNumber and is refused with 7021.
        assertError("jdbc:brabelia:sybase://localhost;databaseName=shop", 7021, "HY000", //$NON-NLS-1$ //$NON-NLS-2$
            "The portNumber connection property is required."); //$NON-NLS-1$
        assertError(url(";encryptionMethod=rot13"), 7030, "08001", //$NON-NLS-1$ //$NON-NLS-2$
            "The encryptionMethod connection property must be SSL or noEncryption."); //$NON-NLS-1$
        assertError(url(";databaseName=no-such"), 3000, "08004", //$NON-NLS-1$ //$NON-NLS-2$
            "The connection could not be established: No database named 'no-such' can be opened."); //$NON-NLS-1$
        // The password in the URL takes precedence over the secret passed to getConnection, so the
        // login fails with 28000.
        assertError(url(";password=wrong"), 28000, "28000", "Login failed for user sa."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Test
    public void sslOffersTls12OrLater() throws Exception {
        // A plain socket stands in for the server, so the test can capture the first 11 bytes the
        // driver sends when SSL is requested.
        final ServerSocket listener = new ServerSocket(0);
        final byte[] hello = new byte[11];
        // Inside this method, the local thread named server hides the static field of the same
        // name.
        Thread server = new Thread() {
            public void run() {
                try (Socket s = listener.accept()) {
                    // The five-second timeout stops readFully from waiting forever if the driver
                    // sends fewer than 11 bytes; hello then keeps its zeros and the checks below
                    // fail.
                    s.setSoTimeout(5000);
                    new DataInputStream(s.getInputStream()).readFully(hello);
                } catch (Exception e) {
                    // nothing sent
                }
            }
        };
        server.start();
        try {
            // No TLS answer ever comes back, so the connection must fail; only the bytes the
            // driver sent matter.
            DriverManager.getConnection("jdbc:brabelia:sybase://localhost:" + listener.getLocalPort() + ";encryptionMethod=SSL", "sa", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            fail();
        } catch (SQLException e) {
            // the listener speaks no TLS
        }
        // Joining the thread before the checks makes sure it has finished filling hello.
        server.join();
        listener.close();
        // a TLS handshake record whose ClientHello offers version 3.3 (TLS 1.2) or later
        assertEquals(22, hello[0]);
        // A TLS record header is five bytes and the handshake header four more, so bytes 9 and 10
        // are the ClientHello's version, 3 and 3.
        assertEquals(3, hello[9]);
        assertEquals(3, hello[10]);
    }

    @Test
    public void runsStatements() throws Exception {
        Connection c = connect(";databaseName=statements"); //$NON-NLS-1$
        Statement s = c.createStatement();
        assertEquals(0, s.executeUpdate("create table item (id int not null, name varchar(20), price numeric(10,2))")); //$NON-NLS-1$
        // One insert with two row lists reports 2 rows.
        assertEquals(2, s.executeUpdate("insert into item values (1, 'tea', 2.50), (2, null, 10)")); //$NON-NLS-1$
        ResultSet rs = s.executeQuery("select id, name, price from item order by id"); //$NON-NLS-1$
        ResultSetMetaData md = rs.getMetaData();
        assertEquals("id", md.getColumnName(1)); //$NON-NLS-1$
        assertEquals(Types.INTEGER, md.getColumnType(1));
        // id was declared not null, so it reports columnNoNulls.
        assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
        assertEquals("varchar", md.getColumnTypeName(2)); //$NON-NLS-1$
        assertEquals(Types.NUMERIC, md.getColumnType(3));
        assertEquals(2, md.getScale(3));
        rs.next();
        assertEquals(1, rs.getInt(1));
        assertEquals("tea", rs.getString(2)); //$NON-NLS-1$
        assertEquals(new BigDecimal("2.50"), rs.getBigDecimal(3)); //$NON-NLS-1$
        // another request is sent while rows are left to read
        c.createStatement().executeUpdate("insert into item values (3, 'jam', 4)"); //$NON-NLS-1$
        // Afterwards the result still yields row 2, and not row 3, which was inserted after the
        // query ran.
        rs.next();
        assertEquals(null, rs.getString(2));
        assertFalse(rs.next());
        try {
            s.executeQuery("select nothing from item"); //$NON-NLS-1$
            fail();
        } catch (SQLException e) {
            // 42S22 is the SQL state for a column that does not exist.
            assertEquals("42S22", e.getSQLState()); //$NON-NLS-1$
        }
        // the connection reads on after an error
        assertEquals("3", queryString(c, "select count(*) from item")); //$NON-NLS-1$ //$NON-NLS-2$
        c.close();
    }

    @Test
    public void commitsAndRollsBackWithSavepoints() throws Exception {
        Connection c = connect(";databaseName=plain"); //$NON-NLS-1$
        Connection other = connect(";databaseName=plain"); //$NON-NLS-1$
        Statement s = c.createStatement();
        s.executeUpdate("create table t (id int)"); //$NON-NLS-1$
        c.setAutoCommit(false);
        s.executeUpdate("insert into t values (1)"); //$NON-NLS-1$
        // With auto-commit off, row 1 is rolled back and row 2 is committed, which the other
        // connection then sees.
        c.rollback();
        s.executeUpdate("insert into t values (2)"); //$NON-NLS-1$
        c.commit();
        assertEquals("2", queryString(other, "select id from t")); //$NON-NLS-1$ //$NON-NLS-2$
        s.executeUpdate("insert into t values (3)"); //$NON-NLS-1$
        Savepoint savepoint = c.setSavepoint("three"); //$NON-NLS-1$
        s.executeUpdate("insert into t values (4)"); //$NON-NLS-1$
        // Rolling back to the savepoint drops row 4 but keeps row 3; turning auto-commit back on
        // commits row 3, and row 5 commits by itself, giving 2 3 5.
        c.rollback(savepoint);
        c.setAutoCommit(true);
        s.executeUpdate("insert into t values (5)"); //$NON-NLS-1$
        assertEquals("2 3 5", queryString(other, "select id from t order by id")); //$NON-NLS-1$ //$NON-NLS-2$
        c.close();
        other.close();
    }

    @Test
    public void chainedTransactionsEndWithAutoCommit() throws Exception {
        Connection c = connect(";databaseName=chained;transactionMode=implicit"); //$NON-NLS-1$
        Statement s = c.createStatement();
        s.executeUpdate("create table t (id int)"); //$NON-NLS-1$
        c.setAutoCommit(false);
        // With transactionMode=implicit and auto-commit off, @@tranchained reads 1.
        assertEquals("1", queryString(c, "select @@tranchained")); //$NON-NLS-1$ //$NON-NLS-2$
        s.executeUpdate("insert into t values (1)"); //$NON-NLS-1$
        // Row 1 is rolled back, row 2 is committed and row 3 goes in under auto-commit, so a new
        // session opened without transactionMode sees 2 3.
        c.rollback();
        s.executeUpdate("insert into t values (2)"); //$NON-NLS-1$
        c.commit();
        c.setAutoCommit(true);
        s.executeUpdate("insert into t values (3)"); //$NON-NLS-1$
        c.close();
        // the row inserted with auto-commit back on outlives the session
        c = connect(";databaseName=chained"); //$NON-NLS-1$
        assertEquals("2 3", queryString(c, "select id from t order by id")); //$NON-NLS-1$ //$NON-NLS-2$
        c.close();
    }

    @Test
    public void setsIsolationAndClientInfo() throws Exception {
        Connection c = connect(""); //$NON-NLS-1$
        // A new connection starts at READ_COMMITTED; both a stricter and a looser level are
        // accepted and read back.
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, c.getTransactionIsolation());
        // The 52-character name is cut to its first 30 characters, ending in a space, both in what
        // getClientInfo returns and in the server's sysprocesses row for this session.
        c.setClientInfo("ApplicationName", "an application's name of more than thirty characters"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("an application's name of more ", c.getClientInfo("ApplicationName")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("an application's name of more ", //$NON-NLS-1$
            queryString(c, "select clientapplname from master.dbo.sysprocesses where spid = @@spid")); //$NON-NLS-1$
        c.close();
    }

    @Test
    public void closeLogsOut() throws Exception {
        Connection c = connect(""); //$NON-NLS-1$
        Connection other = connect(""); //$NON-NLS-1$
        // c's session id, read back as text, picks out c's own row in sysprocesses for the other
        // connection to count.
        String spid = queryString(c, "select @@spid"); //$NON-NLS-1$
        String processes = "select count(*) from master.dbo.sysprocesses where spid = " + spid; //$NON-NLS-1$
        assertEquals("1", queryString(other, processes)); //$NON-NLS-1$
        // Closing c logs its session out, so the other connection then counts 0 rows for that
        // spid.
        c.close();
        assertEquals("0", queryString(other, processes)); //$NON-NLS-1$
        other.close();
    }
}
