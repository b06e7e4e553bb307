package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseImplResultSet;

import java.sql.SQLException;

/**
 * The rows of a query, fetched one at a time from the statement's cursor on the server into the
 * columns' data.
 */
public class InformixImplResultSet extends BaseImplResultSet {

    private InformixImplStatement statement;
    private InformixColumns columns;
    private boolean closed;

    InformixImplResultSet(InformixImplStatement statement, InformixColumns columns) {
        this.statement = statement;
        this.columns = columns;
        setImplStatement(statement);
    }

    /**
     * Fetches the next row; the cursor is closed after the last.
     */
    public boolean fetchAtPosition(int positionCode) throws SQLException {
        // After the last row, or after close, no fetch reaches the server.
        if (closed) {
            return false;
        }
        // A fetched row is read into the columns' data, which getData hands out.
        if (statement.implConn.comm.fetch(statement.statementId, columns)) {
            return true;
        }
        // The cursor is closed as soon as the rows run out.
        close();
        return false;
    }

    public BaseData getData(int columnIndex, int maxLength) throws SQLException {
        InformixColumn column = (InformixColumn)columns.get(columnIndex);
        column.baseData.setData(column.baseDataType, column.data);
        return column.baseData;
    }

    public BaseColumns getColumnDescriptions() {
        return columns;
    }

    public void close() throws SQLException {
        // The flag makes close send closeStatement only once.
        if (!closed) {
            closed = true;
            statement.implConn.comm.closeStatement(statement.statementId);
        }
    }
}
