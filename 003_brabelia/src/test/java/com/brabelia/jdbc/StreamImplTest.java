/*
 * Tests the chunked reading of BLOB and CLOB values by running queries against an in-memory H2
 * table through the statement that EngineStatement.create wraps around an H2 statement. setUp
 * fills table V with three rows: a value under one chunk, a value of two and a half chunks, and an
 * empty value. Each test then fetches one row through row(id) and reads its columns as bytes,
 * strings, streams or LOB objects. The expected stream positions, lengths, end-of-stream results
 * and error messages are worked out from CHUNK.
 */
package com.brabelia.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabelia.common.aop.AOP;
import com.brabelia.dqp.embedded.EngineStatement;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LOB values of the engine's results read in chunks: StreamImpl through MMStatement, answered by the
 * engine from H2. Values: one chunk, several chunks (2.5), empty.
 */
public class StreamImplTest {

    /**
     * The test sizes follow the stream's own chunk size, so the multi-chunk value spans three
     * chunks whatever that constant is.
     */
    private static final int CHUNK = StreamImpl.DEFAULT_CHUNK_SIZE;
    /**
     * Static so that it keeps counting across test instances, giving each test its own database
     * name.
     */
    private static int dbCount;

    private Connection connection;
    private MMStatement statement;
    private byte[] small = bytes(1000);
    /**
     * Two and a half chunks: two full chunks and a half-full third one, so reads and skips can
     * cross chunk ends.
     */
    private byte[] large = bytes(CHUNK * 5 / 2);
    private String text = text(CHUNK * 5 / 2);

    @Before
    public void setUp() throws Exception {
        // A fresh name per test ("lob1", "lob2", ...) keeps "create table V" from meeting a table
        // left by an earlier test's in-memory database.
        connection = DriverManager.getConnection("jdbc:h2:mem:lob" + (++dbCount)); //$NON-NLS-1$
        connection.createStatement().execute("create table V (ID int, B blob, C clob)"); //$NON-NLS-1$
        PreparedStatement insert = connection.prepareStatement("insert into V values (?, ?, ?)"); //$NON-NLS-1$
        // Rows 1 to 3 in order: 1000 bytes with the first 1000 characters, the multi-chunk value
        // with all of text, and the empty value.
        Object[][] rows = {{small, text.substring(0, 1000)}, {large, text}, {new byte[0], ""}}; //$NON-NLS-1$
        for (int i = 0; i < rows.length; i++) {
            // IDs start at 1 so that row(1), row(2) and row(3) pick the rows in the order of the
            // array.
            insert.setInt(1, i + 1);
            insert.setBytes(2, (byte[])rows[i][0]);
            insert.setString(3, (String)rows[i][1]);
            insert.execute();
        }
        // Queries go through this wrapped statement, not through H2 directly, so LOB columns come
        // back as StreamImpl values.
        statement = EngineStatement.create(connection.createStatement());
    }

    @After
    public void tearDown() throws Exception {
        // failedRequestClosesTheStream closes the connection itself, and closing an already closed
        // JDBC connection does nothing, so teardown still passes.
        connection.close();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Adding i / 256 keeps the bytes from repeating with the period of the plain i * 7
            // pattern; for example, i = 300 gives 2100 + 1 = 2101, which the cast keeps as 53.
            b[i] = (byte)(i * 7 + i / 256);
        }
        return b;
    }

    private static String text(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Letters only, so every character is one ASCII byte; for example, i = 27 gives (81 +
            // 1) % 26 = 4, which is 'e'.
            sb.append((char)('a' + (i * 3 + i / 26) % 26));
        }
        return sb.toString();
    }

    private ResultSet row(int id) throws Exception {
        ResultSet rs = statement.executeQuery("select B, C from V where ID = " + id); //$NON-NLS-1$
        // Fails the test if the ID has no row, and leaves the result set on that row.
        assertTrue(rs.next());
        return rs;
    }

    @Test
    public void blobOfSeveralChunksByteBulkSkipAvailableLengthReset() throws Exception {
        InputStream in = row(2).getBlob(1).getBinaryStream();
        assertTrue(in instanceof StreamImpl);
        // Expects nothing to be buffered before the first read.
        assertEquals(0, in.available());
        assertEquals(large[0] & 0xff, in.read());
        // After one byte, the rest of the first chunk is expected to be buffered.
        assertEquals(CHUNK - 1, in.available());
        // bulk read across the first chunk's end
        byte[] b = new byte[150000];
        // Offset 1 and length 149999 fill b[1..149999], leaving the stream at position 150000.
        assertEquals(b.length - 1, in.read(b, 1, b.length - 1));
        assertArrayEquals(Arrays.copyOfRange(large, 1, b.length), Arrays.copyOfRange(b, 1, b.length));
        // skip into the third chunk
        assertEquals(60000, in.skip(60000));
        // 150000 + 60000 puts the next byte at index 210000.
        assertEquals(large[210000] & 0xff, in.read());
        assertEquals(large.length, ((StreamImpl)in).length());
        // a skip and a bulk read past the end give what is left
        assertEquals(large.length - 210001 - 10, in.skip(large.length - 210001 - 10));
        // Asking for 100 with only 10 left returns 10, not -1.
        assertEquals(10, in.read(b, 0, 100));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(b, 0, 100));
        assertEquals(0, in.skip(5));
        // Expected to go back to the start after the end was reached, so the whole value can be
        // read again.
        in.reset();
        assertArrayEquals(large, in.readAllBytes());
        in.close();
        try {
            in.read();
            fail();
        } catch (IOException e) {
            assertEquals("The stream is closed.", e.getMessage()); //$NON-NLS-1$
        }
    }

    @Test
    public void valuesOfOneChunkAndEmpty() throws Exception {
        ResultSet rs = row(1);
        assertArrayEquals(small, rs.getBytes(1));
        assertEquals(text.substring(0, 1000), rs.getString("C")); //$NON-NLS-1$
        assertEquals(small.length, rs.getBlob("B").length()); //$NON-NLS-1$
        rs = row(3);
        assertEquals(0, rs.getBytes(1).length);
        assertEquals("", rs.getString(2)); //$NON-NLS-1$
        InputStream in = rs.getBinaryStream(1);
        // An empty value reports the end at once, even for a bulk read.
        assertEquals(-1, in.read(new byte[10], 0, 10));
        assertEquals(-1, in.read());
        assertEquals(0, ((StreamImpl)in).length());
    }

    @Test
    public void clobOfSeveralChunksAsTextAndAsciiBytes() throws Exception {
        ResultSet rs = row(2);
        assertEquals(text, rs.getString(2));
        Reader reader = rs.getCharacterStream(2);
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        assertEquals(text, out.toString());
        assertEquals(text.length(), rs.getClob(2).length());
        InputStream ascii = rs.getAsciiStream(2);
        // The letters are ASCII, so the first char equals the first byte that the ASCII stream
        // returns.
        assertEquals(text.charAt(0), ascii.read());
        byte[] rest = ascii.readAllBytes();
        assertArrayEquals(text.substring(1).getBytes("ASCII"), rest); //$NON-NLS-1$
    }

    @Test
    public void failedRequestClosesTheStream() throws Exception {
        ResultSet rs = row(2);
        // Both streams are taken before the close and neither has read anything, so each one's
        // first request to the engine comes after the close.
        InputStream in = rs.getBinaryStream(1);
        InputStream other = rs.getBinaryStream(1);
        connection.close();
        try {
            in.read();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to read data from the stream: ")); //$NON-NLS-1$
        }
        try {
            ((StreamImpl)other).length();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to get the length of the stream: ")); //$NON-NLS-1$
        }
        try {
            // The failed read is expected to have closed the stream, so the next read gives the
            // closed message instead of another failed request.
            in.read();
            fail();
        } catch (IOException e) {
            assertEquals("The stream is closed.", e.getMessage()); //$NON-NLS-1$
        }
    }

    @Test
    public void builtThroughProxyFactoryWhenSet() throws Exception {
        // Set before the query so that the stream is built through the proxy factory; it is
        // cleared in finally so that later tests build it the plain way.
        System.setProperty(AOP.USE_PROXY_PROPERTY, "true"); //$NON-NLS-1$
        try {
            assertArrayEquals(large, row(2).getBinaryStream(1).readAllBytes());
        } finally {
            System.clearProperty(AOP.USE_PROXY_PROPERTY);
        }
    }
}
