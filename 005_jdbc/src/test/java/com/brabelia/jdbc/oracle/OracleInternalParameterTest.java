/*
 * Tests how the Oracle parameter set reuses and grows its parameters, and how parameter values
 * written through OracleDataConsumer into a byte buffer read back through OracleDataProvider.
 * param builds each parameter from a bind type and either raw bytes or a BaseParameter holding a
 * stream or byte array. CONNECTION and EXCEPTIONS supply what BaseParameter and the error paths
 * need. In the round trip, each value is written with two indicator bytes after it, then a fresh
 * parameter copied from the original reads it back from the same buffer in the same order.
 */
package com.brabelia.jdbc.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabelia.jdbc.base.BaseConnection;
import com.brabelia.jdbc.base.BaseConnectionProperties;
import com.brabelia.jdbc.base.BaseDriverPropertyInfos;
import com.brabelia.jdbc.base.BaseEscapeTranslator;
import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.base.BaseImplDatabaseMetaData;
import com.brabelia.jdbc.base.BaseParameter;
import com.brabelia.jdbc.oracle.net8.OracleDataConsumer;
import com.brabelia.jdbc.oracle.net8.OracleDataProvider;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Oracle parameter sets, and parameter values written in the Net8 layout and read back.
 */
public class OracleInternalParameterTest {

    /**
     * Turns message numbers into SQLExceptions with OracleLocalMessages text; it is passed to the
     * output value getters, whose errors the tests check by code and message.
     */
    private static final BaseExceptions EXCEPTIONS = new BaseExceptions(new OracleLocalMessages());

    /** The connection a statement's user hands in with a parameter. */
    private static final BaseConnection CONNECTION = new BaseConnection() {
        {
            exceptions = EXCEPTIONS;
        }
        protected void getImplPropertyInfo(BaseDriverPropertyInfos props) {
        }
        protected BaseImplConnection createImplConnection(BaseConnectionProperties connProps) {
            return null;
        }
        public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties connProps) {
            return null;
        }
        public BaseEscapeTranslator createEscapeTranslator() {
            return null;
        }
    };

    @Test
    public void reusesAndGrowsParameterSet() {
        OracleInternalParameterSet set = new OracleInternalParameterSet();
        assertTrue(set.isEmpty());
        OracleInternalParameter[] first = new OracleInternalParameter[6];
        for (int i = 0; i < first.length; i++) {
            // Six requests push the array to ten slots and the parameter count to six.
            first[i] = set.getAvailableParameter();
        }
        assertEquals(10, set.paramSet.length);
        assertEquals(6, set.getNumParams());
        // reset empties the set but keeps its parameter objects, so later requests hand the same
        // objects back in order.
        set.reset();
        assertTrue(set.isEmpty());
        assertSame(first[0], set.getAvailableParameter());
        assertSame(first[1], set.getAvailableParameter());
        // Growing takes the array from 10 to 15 slots and leaves existing parameters at their
        // indexes; slot 5 still holds the sixth parameter, although only two were handed out since
        // reset.
        set.growParamArray();
        assertEquals(15, set.paramSet.length);
        assertSame(first[5], set.paramSet[5]);
    }

    @Test
    public void writesAndReadsBackEachBindType() throws Exception {
        UtilTransliterator utf8 = UtilTransliterator.GetNewTransliterator("utf8"); //$NON-NLS-1$
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            text.append("\u00e9\ud83d\ude00x"); // a long value, chunked, with a surrogate pair //$NON-NLS-1$
        }
        // The 300 bytes run from 0 to 127, wrap to -128 through -1, then run from 0 to 43, because
        // the cast keeps only the low eight bits.
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)i;
        }
        // The parameters cover raw bytes under several bind types, a character stream that the
        // transliterator turns into UTF-8, a byte array held in a BaseParameter, and one with
        // neither data nor BaseParameter, which is sent as null.
        OracleInternalParameter[] params = {
            param(1, "pen".getBytes(StandardCharsets.UTF_8), null, utf8), //$NON-NLS-1$
            param(8, null, new BaseParameter(CONNECTION, new StringReader(text.toString())), utf8),
            param(23, null, new BaseParameter(CONNECTION, bytes), null),
            param(6, new byte[] {(byte)0xC1, 0x0D}, null, null),
            param(112, bytes, null, null),
            param(96, null, null, null),
        };
        // The stream's expected bytes are its UTF-8 encoding: each repeat is 2 + 4 + 1 bytes, so
        // 200 repeats give 1400 bytes.
        byte[][] expected = {"pen".getBytes(StandardCharsets.UTF_8), text.toString().getBytes(StandardCharsets.UTF_8), //$NON-NLS-1$
            bytes, {(byte)0xC1, 0x0D}, bytes, null};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OracleDataConsumer dc = new OracleDataConsumer(out);
        for (int i = 0; i < params.length; i++) {
            int before = out.size();
            params[i].writeData(dc);
            if (expected[i] == null) {
                assertEquals(before + 1, out.size()); // null is sent as one 0 byte
                assertEquals(0, out.toByteArray()[before]);
            }
            // the indicator that follows a value read back: 0, or -1 for null
            dc.writeByte(expected[i] == null ? (byte)-1 : 0);
            dc.writeByte(expected[i] == null ? (byte)-1 : 0);
        }
        // Reads run over one buffer in the order the writes went in, so a read that takes too few
        // or too many bytes shifts every read after it.
        OracleDataProvider dp = new OracleDataProvider(new ByteArrayInputStream(out.toByteArray()));
        for (int i = 0; i < params.length; i++) {
            OracleInternalParameter read = new OracleInternalParameter();
            // copy gives the reader the original's bind type and settings, and readData then reads
            // one value.
            read.copy(params[i]);
            read.readData(1, dp);
            if (expected[i] == null) {
                // A null value leaves no output values.
                assertEquals(0, read.getNumOutputValues());
            } else {
                assertArrayEquals(expected[i], read.getSingleOutputValue(EXCEPTIONS));
                assertEquals(expected[i].length, read.getSingleOutputValueLength(EXCEPTIONS));
            }
        }
    }

    @Test
    public void refusesWrongValueCountsAndFailedWrites() throws Exception {
        OracleInternalParameter param = param(1, null, null, null);
        // Two values in a row: a length byte of 3 with abc, then a length byte of 1 with d, each
        // followed by two zero bytes.
        byte[] two = {3, 'a', 'b', 'c', 0, 0, 1, 'd', 0, 0};
        param.readData(2, new OracleDataProvider(new ByteArrayInputStream(two)));
        // After two values are read, index 1 holds d and index 0 holds abc.
        assertArrayEquals(new byte[] {'d'}, param.getOutputValue(1, EXCEPTIONS));
        // count runs 2 and then 0; with two values or with none, asking for a single value fails
        // with ERR_UNEXPECTED_NUM_OUT_VALUES.
        for (int count = 2; count >= 0; count -= 2) {
            param.readData(count, new OracleDataProvider(new ByteArrayInputStream(two)));
            try {
                param.getSingleOutputValue(EXCEPTIONS);
                fail();
            } catch (SQLException e) {
                assertEquals(OracleLocalMessages.ERR_UNEXPECTED_NUM_OUT_VALUES, e.getErrorCode());
                assertEquals("The parameter does not have the number of output values asked for.", e.getMessage()); //$NON-NLS-1$
            }
        }
        // A reader that fails on its first read makes writeData fail while sending the stream.
        Reader failing = new Reader() {
            public int read(char[] c, int off, int len) throws IOException {
                throw new IOException("gone"); //$NON-NLS-1$
            }
            public void close() {
            }
        };
        OracleInternalParameter stream = param(1, null, new BaseParameter(CONNECTION, failing), UtilTransliterator.GetNewTransliterator("utf8")); //$NON-NLS-1$
        try {
            stream.writeData(new OracleDataConsumer(new ByteArrayOutputStream()));
            fail();
        } catch (UtilException e) {
            // The IOException comes out as a UtilException with its own number and message, not as
            // an IOException.
            assertEquals(1030, e.getNumber());
            assertEquals("The parameter value could not be sent to the server.", e.getMessage()); //$NON-NLS-1$
        }
    }

    private static OracleInternalParameter param(int bindType, byte[] data, BaseParameter value, UtilTransliterator transliterator) {
        OracleInternalParameter param = new OracleInternalParameter();
        // Every parameter built here gets the same setInfo arguments apart from bind type and
        // transliterator; with no data array, m_nativeDataInLength is 0.
        param.setInfo(bindType, 0, 0, 4000, 0, 0, transliterator);
        param.m_baseParameter = value;
        param.m_nativeDataIn = data;
        param.m_nativeDataInLength = data == null ? 0 : data.length;
        return param;
    }
}
