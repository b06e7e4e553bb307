package com.brabelia.jdbc.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brabelia.jdbc.db2.drda.DRDAResultSetRequest;
import com.brabelia.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DB2 result sets, catalog result sets and large values through the driver and the stand-in
 * server.
 */
public class DB2ResultSetTest {

    /**
     * Created in startServer and stopped in stopServer; its port goes into every URL that connect
     * builds.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back later; this user and
        // password are the login that connect sends.
        server = new StandInServer(0, "db2inst", "secret").start(); //$NON-NLS-1$ //$NON-NLS-2$
        // Loading the driver class lets DriverManager find it for the jdbc:brabelia:db2 URLs built
        // in connect.
        Class.forName(DB2Driver.class.getName());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static Connection connect(String database) throws SQLException {
        // The database argument is appended after databaseName=, so callers can add further
        // properties after a semicolon, as in rows;queryBlockSize=32767.
        return DriverManager.getConnection("jdbc:brabelia:db2://localhost:" + server.getPort() + ";databaseName=" + database, //$NON-NLS-1$ //$NON-NLS-2$
            "db2inst", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void walksRowsOverSeveralBlocksAndDiscardsTheRestOnClose() throws Exception {
        // 3000 rows, each with an integer and a 30-character string, run well past 32767 bytes, so
        // the rows must come back over several query blocks.
        Connection c = connect("rows;queryBlockSize=32767"); //$NON-NLS-1$
        Statement s = c.createStatement();
        s.execute("CREATE TABLE R (N INTEGER, S VARCHAR(40))"); //$NON-NLS-1$
        assertEquals(3000, s.executeUpdate("INSERT INTO R SELECT X, REPEAT('s', 30) FROM SYSTEM_RANGE(1, 3000)")); //$NON-NLS-1$
        ResultSet rs = s.executeQuery("SELECT N, S FROM R ORDER BY N"); //$NON-NLS-1$
        int rows = 0;
        while (rs.next()) {
            // Rows are ordered by N, which runs from 1 to 3000, so the nth row read must hold n; a
            // block that is lost or read twice breaks the count.
            assertEquals(++rows, rs.getInt(1));
        }
        assertEquals(3000, rows);
        // Past the last row, next keeps returning false rather than failing.
        assertFalse(rs.next());
        rs = s.executeQuery("SELECT N FROM R ORDER BY N"); //$NON-NLS-1$
        assertTrue(rs.next());
        // Only the first of the 3000 rows has been read when this result set is closed.
        rs.close();
        Statement other = c.createStatement();
        // A second statement on the same connection must still get a correct answer after the
        // early close: N from 2991 to 3000 gives 10 rows.
        rs = other.executeQuery("SELECT COUNT(*) FROM R WHERE N > 2990"); //$NON-NLS-1$
        assertTrue(rs.next());
        assertEquals(10, rs.getInt(1));
        // The first statement is used again after its result set was closed early.
        rs = s.executeQuery("SELECT S FROM R WHERE N = 7"); //$NON-NLS-1$
        assertTrue(rs.next());
        assertEquals(30, rs.getString(1).length());
        c.close();
    }

    @Test
    public void closesAResultSetWithoutAStatement() throws Exception {
        DB2Connection c = (DB2Connection)connect("rows;AutoCommitResults=true"); //$NON-NLS-1$
        DB2ImplConnection implConn = c.implConnection;
        // The result set is built straight from a request, with no statement behind it; the
        // request's last argument is null, and close must still mark the result set closed.
        DB2ImplResultSet rs = new DB2ImplResultSet(
            new DRDAResultSetRequest(implConn, implConn.comm, implConn.dataReader, implConn.dataWriter, null), implConn.comm);
        rs.close();
        assertTrue(rs.isClosed);
        c.close();
    }

    @Test
    public void rewritesCatalogResults() throws Exception {
        Connection c = connect("meta"); //$NON-NLS-1$
        c.createStatement().execute("CREATE TABLE ITEM (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), CODE VARBINARY(8), PRICE DECIMAL(10,2))"); //$NON-NLS-1$
        DatabaseMetaData md = c.getMetaData();
        // The catalog column comes back as the database name in upper case, META for
        // databaseName=meta, and column 6, TYPE_CAT in the getTables layout, is null.
        ResultSet rs = md.getTables(null, "PUBLIC", "IT%", new String[] {"TABLE"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertTrue(rs.next());
        assertEquals("META", rs.getString("TABLE_CAT")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("PUBLIC", rs.getString(2)); //$NON-NLS-1$
        assertEquals("ITEM", rs.getString(3)); //$NON-NLS-1$
        assertEquals("TABLE", rs.getString(4)); //$NON-NLS-1$
        assertNull(rs.getString(6));
        assertFalse(rs.next());

        rs = md.getColumns(null, "PUBLIC", "ITEM", null); //$NON-NLS-1$ //$NON-NLS-2$
        // Each pair holds the expected DATA_TYPE and NULLABLE of a column, in table order; ID, the
        // primary key, is the only column reported as not nullable (0).
        int[][] expected = {{Types.INTEGER, 0}, {Types.VARCHAR, 1}, {Types.VARBINARY, 1}, {Types.DECIMAL, 1}};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(rs.next());
            assertEquals("META", rs.getString(1)); //$NON-NLS-1$
            assertEquals("PUBLIC", rs.getString(2)); //$NON-NLS-1$
            assertEquals(expected[i][0], rs.getInt("DATA_TYPE")); //$NON-NLS-1$
            assertEquals(expected[i][1], rs.getInt("NULLABLE")); //$NON-NLS-1$
            // Column 17 is ORDINAL_POSITION, which counts columns from 1.
            assertEquals(i + 1, rs.getInt(17));
            // Column 9, DECIMAL_DIGITS, is null for the VARCHAR column and 2 for DECIMAL(10,2);
            // column 6 gives VARBINARY the type name VARCHAR() FOR BIT DATA.
            if (i == 1) {
                assertNull(rs.getObject(9));
            } else if (i == 2) {
                assertEquals("VARCHAR() FOR BIT DATA", rs.getString(6)); //$NON-NLS-1$
            } else if (i == 3) {
                assertEquals(2, rs.getInt(9));
            } else {
                assertEquals(10, rs.getInt("COLUMN_SIZE")); //$NON-NLS-1$
            }
        }
        assertFalse(rs.next());
        rs = c.createStatement().executeQuery("SELECT ID, CAST(ID AS BIGINT) FROM ITEM"); //$NON-NLS-1$
        // INTEGER reports a precision of 10 and BIGINT one of 19, the digit counts of 2147483647
        // and 9223372036854775807.
        assertEquals(10, rs.getMetaData().getPrecision(1));
        assertEquals(19, rs.getMetaData().getPrecision(2));

        rs = md.getPrimaryKeys(null, "PUBLIC", "ITEM"); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(rs.next());
        assertEquals("META", rs.getString(1)); //$NON-NLS-1$
        assertEquals("PUBLIC", rs.getString(2)); //$NON-NLS-1$
        assertEquals("ID", rs.getString("COLUMN_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(1, rs.getShort("KEY_SEQ")); //$NON-NLS-1$
        assertFalse(rs.next());

        rs = md.getSchemas();
        StringBuffer schemas = new StringBuffer();
        while (rs.next()) {
            schemas.append(rs.getString("TABLE_SCHEM")).append(';'); //$NON-NLS-1$
            assertEquals("META", rs.getString("TABLE_CATALOG")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Schemas come back sorted by name, INFORMATION_SCHEMA before PUBLIC, and each carries the
        // catalog META.
        assertEquals("INFORMATION_SCHEMA;PUBLIC;", schemas.toString()); //$NON-NLS-1$
        c.close();
        // each catalog call's statement gives its section back when its result set is closed
        c = connect("meta;dynamicSections=3"); //$NON-NLS-1$
        // Ten calls on a connection allowed only three sections can succeed only if each closed
        // result set hands its section back.
        for (int i = 0; i < 10; i++) {
            c.getMetaData().getSchemas().close();
        }
        c.close();
    }

    @Test
    public void readsLargeValuesBackWhole() throws Exception {
        Connection c = connect("lobs"); //$NON-NLS-1$
        Statement s = c.createStatement();
        s.execute("CREATE TABLE DOC (ID INTEGER, B BLOB, C CLOB)"); //$NON-NLS-1$
        // 'abc' repeated 400000 times makes 1200000 bytes; 'xyz' plus an accented e, repeated
        // 50000 times, makes 200000 characters but 250000 UTF-8 bytes, because the accented e
        // takes two bytes.
        s.executeUpdate("INSERT INTO DOC VALUES (1, STRINGTOUTF8(REPEAT('abc', 400000)), REPEAT('xyz\u00e9', 50000))"); //$NON-NLS-1$
        // The integer column is selected after both large objects, so reading it shows the large
        // values did not upset the row's other columns.
        ResultSet rs = s.executeQuery("SELECT B, C, ID FROM DOC"); //$NON-NLS-1$
        assertTrue(rs.next());
        Blob b = rs.getBlob(1);
        assertEquals(1200000, b.length());
        assertArrayEquals("abc".repeat(400000).getBytes(StandardCharsets.UTF_8), b.getBytes(1, 1200000)); //$NON-NLS-1$
        Clob clob = rs.getClob(2);
        // A Clob's length counts characters, so it is 200000 and not the 250000 bytes the value
        // takes in UTF-8.
        assertEquals(200000, clob.length());
        assertEquals("xyz\u00e9".repeat(50000), clob.getSubString(1, 200000)); //$NON-NLS-1$
        assertEquals(1, rs.getInt(3));
        // The same columns are read again through getBytes, getString and getObject, and each must
        // still give the whole value after the Blob and Clob were read.
        assertArrayEquals(b.getBytes(1, 1200000), rs.getBytes(1));
        assertEquals(clob.getSubString(1, 200000), rs.getString(2));
        assertEquals(1200000, ((Blob)rs.getObject(1)).length());
        assertEquals(200000, ((Clob)rs.getObject(2)).length());
        c.close();
    }
}
