package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.sybase.tds.SybaseTDSExecuteRequest;

import java.sql.SQLException;

/**
 * The rows of a query, read one at a time from the reply of its request.
 */
public class SybaseImplResultSet extends BaseImplResultSet {

    private SybaseTDSExecuteRequest request;
    /**
     * One holder is reused for every column read, so each getData result is overwritten by the
     * next call and must be used first.
     */
    private BaseData data = new BaseData(null);
    private boolean closed;

    SybaseImplResultSet(SybaseImplStatement statement, SybaseTDSExecuteRequest request) {
        this.request = request;
        setImplStatement(statement);
    }

    /**
     * Reads the next row; the rest of the reply is read after the last.
     */
    public boolean fetchAtPosition(int positionCode) throws SQLException {
        // After the last row or a close, the request is not asked for more rows, so repeated calls
        // keep returning false.
        if (closed) {
            return false;
        }
        if (request.getRow(warnings)) {
            return true;
        }
        // Marking closed after the last row also turns a later close into a no-op.
        closed = true;
        return false;
    }

    public BaseData getData(int columnIndex, int maxLength) throws SQLException {
        BaseColumn column = getColumnDescriptions().get(columnIndex);
        // The column's own data type decides how the bytes of that column are read from the
        // request.
        data.setData(column.baseDataType, request.getColumnData(columnIndex, column.baseDataType));
        return data;
    }

    public BaseColumns getColumnDescriptions() {
        return request.getColumns();
    }

    public void close() throws SQLException {
        // Runs once only: later close calls leave the request alone.
        if (!closed) {
            closed = true;
            request.discardReplyBytes();
        }
    }
}
