package com.brabelia.jdbc.informix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabelia.standin.StandInServer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Informix driver against the stand-in server, as a user of the driver runs it.
 */
public class InformixConnectionTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a free port; connect logs in with this user and password,
        // and a test checks that the password wrong is refused.
        server = new StandInServer(0, "informix", "secret").start(); //$NON-NLS-1$ //$NON-NLS-2$
        Class.forName(InformixDriver.class.getName());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static String url(String properties) {
        // properties is appended straight after the port, so it must be empty or start with a
        // semicolon.
        return "jdbc:brabelia:informix://localhost:" + server.getPort() + properties; //$NON-NLS-1$
    }

    private static Connection connect(String database) throws SQLException {
        // informixServer is always included here because the driver refuses a connection without
        // it.
        return DriverManager.getConnection(url(";informixServer=ol_test;databaseName=" + database), "informix", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Test
    public void connectsAndRefusesBadLogins() throws Exception {
        Connection c = connect("shop"); //$NON-NLS-1$
        // getCatalog reports the databaseName the connection was opened with.
        assertEquals("shop", c.getCatalog()); //$NON-NLS-1$
        c.close();
        assertTrue(c.isClosed());
        try {
            c.createStatement();
            fail();
        } catch (SQLException e) {
            // 08003 is the SQL state for a connection that does not exist, raised here when
            // createStatement is called after close.
            assertEquals("08003", e.getSQLState()); //$NON-NLS-1$
        }
        try {
            DriverManager.getConnection(url(";informixServer=ol_test;databaseName=shop"), "informix", "wrong"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            fail();
        } catch (SQLException e) {
            // A wrong password fails with SQL state 28000, and the message puts the server's login
            // text after the driver's own prefix.
            assertEquals("The connection could not be established: Login failed for user informix.", e.getMessage()); //$NON-NLS-1$
            assertEquals("28000", e.getSQLState()); //$NON-NLS-1$
        }
        try {
            // The password is right here, so the only cause of the failure is the missing
            // informixServer property.
            DriverManager.getConnection(url(";databaseName=shop"), "informix", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            fail();
        } catch (SQLException e) {
            assertEquals("The informixServer connection property is required.", e.getMessage()); //$NON-NLS-1$
        }
    }

    @Test
    public void runsStatementsAndDescribesColumns() throws Exception {
        Connection c = connect("query"); //$NON-NLS-1$
        Statement s = c.createStatement();
        s.executeUpdate("create table item (id integer not null, price decimal(10,2), code char(4), name varchar(20), added date, seen timestamp(0))"); //$NON-NLS-1$
        assertEquals(1, s.executeUpdate("insert into item values (1, 12.50, 'ab', 'pen', date '2024-01-31', timestamp '2024-01-31 10:11:12')")); //$NON-NLS-1$
        assertEquals(1, s.executeUpdate("insert into item (id, name) values (2, 'ink')")); //$NON-NLS-1$
        ResultSet rs = s.executeQuery("select * from item order by id"); //$NON-NLS-1$
        ResultSetMetaData md = rs.getMetaData();
        String[] names = {"id", "price", "code", "name", "added", "seen"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        // timestamp(0) is reported under the Informix name datetime year to second.
        String[] typeNames = {"integer", "decimal", "char", "varchar", "date", "datetime year to second"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        int[] types = {Types.INTEGER, Types.DECIMAL, Types.CHAR, Types.VARCHAR, Types.DATE, Types.TIMESTAMP};
        // integer and date report precision 0; the timestamp's 19 is the length of yyyy-mm-dd
        // hh:mm:ss.
        int[] precisions = {0, 10, 4, 20, 0, 19};
        assertEquals(6, md.getColumnCount());
        for (int i = 1; i <= 6; i++) {
            assertEquals(names[i - 1], md.getColumnName(i));
            assertEquals(typeNames[i - 1], md.getColumnTypeName(i));
            assertEquals(types[i - 1], md.getColumnType(i));
            assertEquals(precisions[i - 1], md.getPrecision(i));
        }
        assertEquals(2, md.getScale(2));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("id")); //$NON-NLS-1$
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(2)); //$NON-NLS-1$
        // The char(4) value 'ab' comes back padded with spaces to four characters.
        assertEquals("ab  ", rs.getString(3)); //$NON-NLS-1$
        assertEquals(java.sql.Date.valueOf("2024-01-31"), rs.getDate(5)); //$NON-NLS-1$
        assertEquals(Timestamp.valueOf("2024-01-31 10:11:12"), rs.getObject(6)); //$NON-NLS-1$
        try {
            // Column 4 holds pen, which is not a number, so getInt fails with SQL state 22018, an
            // invalid character value for a cast.
            rs.getInt(4);
            fail();
        } catch (SQLException e) {
            assertEquals("22018", e.getSQLState()); //$NON-NLS-1$
        }
        assertTrue(rs.next());
        assertEquals("ink", rs.getString(4)); //$NON-NLS-1$
        // Row 2 was inserted with only id and name, so price is null: getBigDecimal returns null
        // and wasNull reports it.
        assertEquals(null, rs.getBigDecimal(2));
        assertTrue(rs.wasNull());
        assertFalse(rs.next());
        try {
            // The driver refuses an interval result with its own message instead of reading it.
            s.executeQuery("select interval '1' day"); //$NON-NLS-1$
            fail();
        } catch (SQLException e) {
            assertEquals("The interval data type is not supported.", e.getMessage()); //$NON-NLS-1$
        }
        try {
            s.executeQuery("select * from missing"); //$NON-NLS-1$
            fail();
        } catch (SQLException e) {
            // 42S02 is the SQL state for a table that does not exist.
            assertEquals("42S02", e.getSQLState()); //$NON-NLS-1$
        }
        // After both failed queries, the same statement still works and counts the two rows
        // inserted earlier.
        assertEquals(2, count(s));
        c.close();
    }

    @Test
    public void commitsRollsBackAndSetsIsolation() throws Exception {
        Connection c = connect("tx"); //$NON-NLS-1$
        Statement s = c.createStatement();
        s.executeUpdate("create table t (id integer)"); //$NON-NLS-1$
        // SERIALIZABLE is accepted and read back; TRANSACTION_NONE, whose JDBC value is 0, is
        // refused with that number in the message.
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        try {
            c.setTransactionIsolation(Connection.TRANSACTION_NONE);
            fail();
        } catch (SQLException e) {
            assertEquals("Transaction isolation level 0 is not supported.", e.getMessage()); //$NON-NLS-1$
        }
        c.setAutoCommit(false);
        s.executeUpdate("insert into t values (1)"); //$NON-NLS-1$
        // With auto-commit off, row 1 is rolled back; row 2 survives the rollback to the
        // savepoint, which drops row 3, and is then committed.
        c.rollback();
        s.executeUpdate("insert into t values (2)"); //$NON-NLS-1$
        Savepoint savepoint = c.setSavepoint("a"); //$NON-NLS-1$
        s.executeUpdate("insert into t values (3)"); //$NON-NLS-1$
        c.rollback(savepoint);
        c.commit();
        // Row 4 is inserted after the commit and the connection is closed without committing, so
        // the other connection sees only row 2.
        s.executeUpdate("insert into t values (4)"); //$NON-NLS-1$
        c.close();
        Connection other = connect("tx"); //$NON-NLS-1$
        ResultSet rs = other.createStatement().executeQuery("select id from t"); //$NON-NLS-1$
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
        other.close();
    }

    private static int count(Statement s) throws SQLException {
        // count(*) returns a single row, so the result of next is not checked.
        ResultSet rs = s.executeQuery("select count(*) from item"); //$NON-NLS-1$
        rs.next();
        return rs.getInt(1);
    }
}
