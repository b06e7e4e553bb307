/*
 * Runs DB2Driver through DriverManager against a local server started once for the class, covering
 * connecting, refused logins, upper-casing of a collection ID, statements in an alternate schema,
 * transactions, savepoints, isolation and client info. Each test names its own database (sample,
 * stmts, txn). Helpers build the URL from the server's port, connect with the fixed user, check
 * the error code of a refused connection, and join a query's first column into a comma list.
 */
package com.brabelia.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabelia.standin.StandInServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DB2 driver against the stand-in server, as a user of the driver runs it.
 */
public class DB2ConnectionTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started with port 0 and its actual port is read back by url through
        // getPort; Class.forName loads and initializes DB2Driver before any DriverManager lookup.
        server = new StandInServer(0, "db2inst", "secret").start(); //$NON-NLS-1$ //$NON-NLS-2$
        Class.forName(DB2Driver.class.getName());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * The properties string is appended right after the port, so it must be empty or start with a
     * semicolon, as in every call below.
     */
    static String url(String properties) {
        return "jdbc:brabelia:db2://localhost:" + server.getPort() + properties; //$NON-NLS-1$
    }

    static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection(url(";databaseName=" + database), "db2inst", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Passes only when the attempt throws and the SQLException's error code equals code; a
     * connection that succeeds fails the test.
     */
    private static void assertRefused(String url, Properties info, int code) {
        try {
            DriverManager.getConnection(url, info);
            fail();
        } catch (SQLException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * A null user or password leaves that property out entirely, which is how the tests provoke
     * the missing-user and missing-password refusals.
     */
    private static Properties login(String user, String password) {
        Properties info = new Properties();
        if (user != null) {
            info.setProperty("user", user); //$NON-NLS-1$
        }
        if (password != null) {
            info.setProperty("password", password); //$NON-NLS-1$
        }
        return info;
    }

    @Test
    public void connectsAndRefusesBadProperties() throws Exception {
        Connection c = connect("sample"); //$NON-NLS-1$
        // The database given as sample is reported back upper-cased by getCatalog.
        assertEquals("SAMPLE", c.getCatalog()); //$NON-NLS-1$
        c.close();
        assertTrue(c.isClosed());
        // the server refuses encrypted logins: the driver logs in again without encryption
        DriverManager.getConnection(url(";databaseName=sample;encryptionMethod=requestDBEncryption"), "db2inst", "secret").close(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The error codes tell the refusals apart: 7091 with no user, 7092 with no password, 7083
        // with no databaseName, and 7116 for EncryptedPassword together with Kerberos.
        assertRefused(url(";databaseName=sample"), login(null, "secret"), 7091); //$NON-NLS-1$ //$NON-NLS-2$
        assertRefused(url(";databaseName=sample"), login("db2inst", null), 7092); //$NON-NLS-1$ //$NON-NLS-2$
        assertRefused(url(""), login("db2inst", "secret"), 7083); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertRefused(url(";databaseName=sample;securityMechanism=EncryptedPassword;authenticationMethod=Kerberos"), //$NON-NLS-1$
            login("db2inst", "secret"), 7116); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // A wrong password is checked by SQL state 28000 rather than by an error code.
            DriverManager.getConnection(url(";databaseName=sample"), "db2inst", "wrong"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            fail();
        } catch (SQLException e) {
            assertEquals("28000", e.getSQLState()); //$NON-NLS-1$
        }
    }

    @Test
    public void upperCasesAGivenCollectionId() throws Exception {
        DB2Connection c = (DB2Connection)DriverManager.getConnection(url(";databaseName=sample;collectionId=mycoll"), "db2inst", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // collectionId is read from the package-visible implConnection field, which the test
        // reaches by sitting in the same package.
        assertEquals("MYCOLL", c.implConnection.collectionId); //$NON-NLS-1$
        c.close();
    }

    @Test
    public void runsStatementsInTheAlternateSchema() throws Exception {
        Connection c = connect("stmts"); //$NON-NLS-1$
        Statement s = c.createStatement();
        // The schema is created and the connection closed before reconnecting with
        // alternateID=app, so the unqualified ITEM below goes into APP, as the qualified SELECT
        // then shows.
        s.execute("CREATE SCHEMA APP"); //$NON-NLS-1$
        c.close();
        c = DriverManager.getConnection(url(";databaseName=stmts;alternateID=app"), "db2inst", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        s = c.createStatement();
        s.execute("CREATE TABLE ITEM (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(10,2))"); //$NON-NLS-1$
        assertEquals(1, s.executeUpdate("INSERT INTO ITEM VALUES (1, 'pen', 1.50)")); //$NON-NLS-1$
        assertEquals(1, s.executeUpdate("INSERT INTO ITEM VALUES (2, 'ink', 4.25)")); //$NON-NLS-1$
        // Both rows are updated, so prices double: 1.50 becomes 3.00, which toPlainString shows
        // with the column's two decimal places.
        assertEquals(2, s.executeUpdate("UPDATE ITEM SET PRICE = PRICE * 2")); //$NON-NLS-1$
        ResultSet rs = s.executeQuery("SELECT ID, NAME, PRICE FROM APP.ITEM ORDER BY ID"); //$NON-NLS-1$
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("pen", rs.getString(2)); //$NON-NLS-1$
        assertEquals("3.00", rs.getBigDecimal(3).toPlainString()); //$NON-NLS-1$
        assertTrue(rs.next());
        // Columns can be read by label as well as by index.
        assertEquals("ink", rs.getString("NAME")); //$NON-NLS-1$ //$NON-NLS-2$
        assertFalse(rs.next());
        rs.close();
        try {
            s.executeUpdate("INSERT INTO NOTHERE VALUES (1)"); //$NON-NLS-1$
            fail();
        } catch (SQLException e) {
            // An unknown table is reported with state 42S02.
            assertEquals("42S02", e.getSQLState()); //$NON-NLS-1$
        }
        c.close();
    }

    @Test
    public void commitsRollsBackAndKeepsSessionSettings() throws Exception {
        Connection c = connect("txn"); //$NON-NLS-1$
        Statement s = c.createStatement();
        s.execute("CREATE TABLE T (N INTEGER)"); //$NON-NLS-1$
        c.setAutoCommit(false);
        // With auto-commit off, row 1 is committed, row 2 rolled back, row 3 kept and row 4 undone
        // by the savepoint, so another connection sees only 1,3 after the final commit.
        s.executeUpdate("INSERT INTO T VALUES (1)"); //$NON-NLS-1$
        c.commit();
        s.executeUpdate("INSERT INTO T VALUES (2)"); //$NON-NLS-1$
        c.rollback();
        s.executeUpdate("INSERT INTO T VALUES (3)"); //$NON-NLS-1$
        Savepoint sp = c.setSavepoint("SP1"); //$NON-NLS-1$
        s.executeUpdate("INSERT INTO T VALUES (4)"); //$NON-NLS-1$
        c.rollback(sp);
        c.commit();
        Connection other = connect("txn"); //$NON-NLS-1$
        assertEquals("1,3", values(other, "SELECT N FROM T ORDER BY N")); //$NON-NLS-1$ //$NON-NLS-2$

        String isolation = "SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()"; //$NON-NLS-1$
        // The first isolation query is closed unread; the one after setTransactionIsolation must
        // report SERIALIZABLE, on this statement and on a fresh one made by values.
        s.executeQuery(isolation).close();
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        ResultSet rs = s.executeQuery(isolation);
        assertTrue(rs.next());
        assertEquals("SERIALIZABLE", rs.getString(1)); //$NON-NLS-1$
        assertEquals("SERIALIZABLE", values(c, isolation)); //$NON-NLS-1$
        try {
            // 3 matches none of the Connection isolation constants (0, 1, 2, 4, 8), so the driver
            // refuses it with 7072.
            c.setTransactionIsolation(3);
            fail();
        } catch (SQLException e) {
            assertEquals(7072, e.getErrorCode());
        }
        // The client info is checked both through getClientInfo and through the server's special
        // register, so the value must have reached the server.
        c.setClientInfo("ApplicationName", "inventory"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("inventory", c.getClientInfo("ApplicationName")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("inventory", values(c, "SELECT @CLIENT_APPLNAME")); //$NON-NLS-1$ //$NON-NLS-2$
        c.close();
        other.close();
    }

    /**
     * Joins the first column of every row with commas, giving an empty string for no rows; closing
     * the statement also closes its result set, as JDBC requires.
     */
    static String values(Connection c, String sql) throws SQLException {
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery(sql);
        StringBuffer b = new StringBuffer();
        while (rs.next()) {
            b.append(b.length() == 0 ? "" : ",").append(rs.getString(1)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        s.close();
        return b.toString();
    }
}
