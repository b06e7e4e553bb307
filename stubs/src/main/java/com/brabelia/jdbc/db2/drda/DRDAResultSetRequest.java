/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseParameters;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.db2.DB2ImplBlob;
import com.brabelia.jdbc.db2.DB2ImplClob;
import com.brabelia.jdbc.db2.DB2ImplConnection;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilPagedTempBuffer;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The rows of a cursor: they are read from the blocks the server sends, a block at a time; the
 * values of LOB columns are spooled to temporary buffers.
 */
public class DRDAResultSetRequest extends DRDAStatementRequest {

    public DRDAByteOrderedDataReader SQLAM6LOBReader;
    public int processMode;
    public boolean hasWarnings;
    public boolean isStoredProcedureRS;
    public boolean isCachedRequest;
    public DRDAUtil drdaUtil;

    private int command = DRDAConstants.FETCH;
    private BaseData[] row;
    private BaseParameters parameters;

    public DRDAResultSetRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer, DRDAPkgNamCsn packageConsistencyToken) {
        super(implConn, comm, reader, writer, packageConsistencyToken);
        drdaUtil = comm.drdaUtil;
    }

    public void setParameters(BaseParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Reads the next row, asking the server for the next block when the one in the reader is
     * used up; false after the last.
     */
    public boolean getNextRow(BaseWarnings warnings) throws SQLException {
        row = null;
        try {
            while (true) {
                if (reader.atEndOfReply()) {
                    if (!isCursorOpen || !moreData) {
                        return false;
                    }
                    command = DRDAConstants.FETCH;
                    submitRequest();
                    reader.readReply();
                }
                int tag = reader.readInt16();
                if (tag == DRDAConstants.ROW) {
                    readRow();
                    return true;
                }
                readItem(tag, warnings);
            }
        } catch (UtilException e) {
            throw communicationError(e);
        }
    }

    /**
     * Drops the rows left in the reader.
     */
    public void discardRemainingRows() throws SQLException {
        try {
            while (!reader.atEndOfReply()) {
                readItem(reader.readInt16(), null);
            }
        } catch (UtilException e) {
            throw communicationError(e);
        }
        row = null;
    }

    /**
     * Errors are thrown as their replies are read, so none is kept to clear.
     */
    public void clearExceptions() {
    }

    /**
     * Makes the next submitRequest close the cursor.
     */
    public void closeQuery(BaseWarnings warnings) {
        command = DRDAConstants.CLOSE;
    }

    public BaseData getColumnBaseDataObject(int columnIndex, int type, BaseWarnings warnings) {
        return row[columnIndex - 1];
    }

    protected void write() throws UtilException {
        writer.writeInt16(command);
        writePackage();
    }

    protected boolean readItem(int tag, BaseWarnings warnings) throws SQLException, UtilException {
        if (tag == DRDAConstants.ROW) {
            readRow();
            row = null;
            return true;
        }
        if (tag == DRDAConstants.END_BLOCK) {
            moreData = reader.readInt8() != 0;
            isCursorOpen = moreData;
            processingQRYDTA = false;
            return true;
        }
        if (tag == DRDAConstants.DONE) {
            reader.readInt32();
            isCursorOpen = false;
            moreData = false;
            return true;
        }
        return super.readItem(tag, warnings);
    }

    /**
     * Reads a row: each value is a null flag, then an INT length and the bytes.
     */
    private void readRow() throws UtilException {
        row = new BaseData[columnDescriptions.size()];
        for (int i = 0; i < row.length; i++) {
            BaseColumn column = columnDescriptions.get(i + 1);
            row[i] = new BaseData(implConn.db2Connection);
            if (reader.readInt8() != 0) {
                row[i].setNull(column.baseDataType);
                continue;
            }
            int length = reader.readInt32();
            if (column.baseDataType == BaseData.BLOB || column.baseDataType == BaseData.CLOB) {
                UtilPagedTempBuffer buffer = spool(length);
                row[i].setData(column.baseDataType, column.baseDataType == BaseData.BLOB
                    ? (Object)new DB2ImplBlob(length, implConn, buffer) : new DB2ImplClob(implConn, buffer));
                continue;
            }
            byte[] b = reader.readLongBytes(length);
            if (column.baseDataType == BaseData.BYTES) {
                row[i].setData(BaseData.BYTES, b);
                continue;
            }
            String s = comm.SingleByteServerTransliterator.decode(b, 0, length);
            switch (column.baseDataType) {
                case BaseData.INTEGER:
                    row[i].setInteger(Integer.parseInt(s));
                    break;
                case BaseData.LONG:
                    row[i].setData(BaseData.LONG, Long.valueOf(s));
                    break;
                case BaseData.BIGDECIMAL:
                    row[i].setData(BaseData.BIGDECIMAL, new BigDecimal(s));
                    break;
                case BaseData.FLOAT:
                    row[i].setData(BaseData.FLOAT, Float.valueOf(s));
                    break;
                case BaseData.DOUBLE:
                    row[i].setData(BaseData.DOUBLE, Double.valueOf(s));
                    break;
                case BaseData.DATE:
                    row[i].setData(BaseData.DATE, Date.valueOf(s));
                    break;
                case BaseData.TIME:
                    row[i].setData(BaseData.TIME, Time.valueOf(s));
                    break;
                case BaseData.TIMESTAMP:
                    row[i].setData(BaseData.TIMESTAMP, Timestamp.valueOf(s));
                    break;
                case BaseData.BOOLEAN:
                    row[i].setData(BaseData.BOOLEAN, Boolean.valueOf(s));
                    break;
                default:
                    row[i].setString(s);
            }
        }
    }

    /**
     * Copies a LOB value from the reader to a temporary buffer, a page at a time.
     */
    private UtilPagedTempBuffer spool(int length) throws UtilException {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer();
        byte[] page = new byte[UtilPagedTempBuffer.PAGE_SIZE];
        for (long pos = 0; pos < length;) {
            int n = (int)Math.min(page.length, length - pos);
            reader.readBytes(page, 0, n);
            buffer.write(pos, page, 0, n);
            pos += n;
        }
        return buffer;
    }
}
