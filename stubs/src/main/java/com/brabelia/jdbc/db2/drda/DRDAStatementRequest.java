/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.db2.DB2ImplConnection;
import com.brabelia.util.UtilException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The execution of a statement in a section of a package. A query (or a call that gives a result
 * set) opens a cursor: the reply describes its columns, and its first block of rows stays in the
 * reader for the result set; other statements reply with their count of rows.
 */
public class DRDAStatementRequest extends DRDARequest {

    public DRDAPkgNamCsn packageConsistencyToken;
    public BaseColumns columnDescriptions;
    public BaseColumns parameterDescriptions;
    /** Whether the server commits after the statement (auto-commit). */
    public boolean chainCommit;
    public boolean lobLocParam;
    public boolean useOUTOVRlob;
    public boolean isCursorOpen;
    public boolean isCursorHeldOpen;
    public boolean isStoredProcedure;
    /** Whether the server has rows of the cursor not yet sent. */
    public boolean moreData;
    public boolean hasClobColumns;
    public boolean hasLobCols;
    /** Whether rows of the cursor are waiting in the reader. */
    public boolean processingQRYDTA;
    public int lastLobColumnNum;
    public int numResultSets;
    public int rowsAffected;

    private String sql;
    private String[] parameters;
    private int queryBlockSize;

    public DRDAStatementRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer, DRDAPkgNamCsn packageConsistencyToken) {
        super(implConn, comm, reader, writer);
        this.packageConsistencyToken = packageConsistencyToken;
    }

    /**
     * Sets the statement to run, the values of its parameter markers (null: none) and, for a
     * query, the size in bytes of the blocks of rows the server sends.
     */
    public void setStatement(String sql, String[] parameters, int queryBlockSize) {
        this.sql = sql;
        this.parameters = parameters;
        this.queryBlockSize = queryBlockSize;
    }

    protected void write() throws UtilException {
        writer.writeInt16(DRDAConstants.EXECUTE);
        writePackage();
        writer.writeInt8((chainCommit ? DRDAConstants.CHAIN_COMMIT : 0) | (isCursorHeldOpen ? DRDAConstants.HOLD_CURSOR : 0));
        writer.writeInt32(queryBlockSize);
        writer.writeLongBytes(comm.SingleByteClientTransliterator.encode(sql));
        int n = parameters == null ? 0 : parameters.length;
        writer.writeInt16(n);
        for (int i = 0; i < n; i++) {
            writer.writeInt8(parameters[i] == null ? 1 : 0);
            if (parameters[i] != null) {
                writer.writeLongBytes(comm.SingleByteClientTransliterator.encode(parameters[i]));
            }
        }
    }

    protected void writePackage() throws UtilException {
        writer.writeString(packageConsistencyToken.collection, null);
        writer.writeString(packageConsistencyToken.packageName, null);
        writer.writeInt16(packageConsistencyToken.sectionNumber);
    }

    protected boolean readItem(int tag, BaseWarnings warnings) throws SQLException, UtilException {
        if (tag == DRDAConstants.DONE) {
            rowsAffected = reader.readInt32();
            if (chainCommit) {
                implConn.endUnitOfWork(1);
                comm.packageManager.updatePackageSections();
            }
            return true;
        }
        if (tag != DRDAConstants.DESCRIBE) {
            return super.readItem(tag, warnings);
        }
        columnDescriptions = new BaseColumns();
        int count = reader.readInt16();
        for (int i = 1; i <= count; i++) {
            BaseColumn column = new BaseColumn();
            column.name = reader.readString(comm.SingleByteServerTransliterator);
            column.label = reader.readString(comm.SingleByteServerTransliterator);
            column.tableName = reader.readString(comm.SingleByteServerTransliterator);
            column.typeName = reader.readString(null);
            column.precision = reader.readInt32();
            column.scale = reader.readInt16();
            column.displaySize = column.precision;
            column.isNullable = reader.readInt8() == 0 ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable;
            int type = comm.drdaUtil.DB2ToJdbcTypeName(column.typeName).intValue();
            column.setType(type);
            column.baseDataType = getBaseDataType(type);
            if (type == Types.BLOB || type == Types.CLOB) {
                hasLobCols = true;
                hasClobColumns |= type == Types.CLOB;
                lastLobColumnNum = i;
            }
            columnDescriptions.add(column);
        }
        isCursorOpen = true;
        moreData = true;
        processingQRYDTA = true;
        numResultSets = 1;
        return false;
    }

    private static int getBaseDataType(int type) {
        switch (type) {
            case Types.SMALLINT:
            case Types.INTEGER:
                return BaseData.INTEGER;
            case Types.BIGINT:
                return BaseData.LONG;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BaseData.BIGDECIMAL;
            case Types.REAL:
                return BaseData.FLOAT;
            case Types.DOUBLE:
                return BaseData.DOUBLE;
            case Types.DATE:
                return BaseData.DATE;
            case Types.TIME:
                return BaseData.TIME;
            case Types.TIMESTAMP:
                return BaseData.TIMESTAMP;
            case Types.BOOLEAN:
                return BaseData.BOOLEAN;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return BaseData.BYTES;
            case Types.BLOB:
                return BaseData.BLOB;
            case Types.CLOB:
                return BaseData.CLOB;
            default:
                return BaseData.STRING;
        }
    }
}
