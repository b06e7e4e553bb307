package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseImplStatement;
import com.brabelia.jdbc.informix.sqli.InformixSQLICommunication;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilException;

import java.sql.SQLException;

/**
 * The Informix-specific part of a statement. A statement is known to the server by its id; a
 * query leaves a cursor open there, which the result set reads and closes. The description of a
 * query's columns is read here: each column's information, then the table of their names.
 */
public class InformixImplStatement extends BaseImplStatement {

    InformixImplConnection implConn;
    int statementId;

    private InformixImplResultSet resultSet;
    private int rowsAffected;

    public InformixImplStatement(InformixImplConnection implConn, int statementId) {
        this.implConn = implConn;
        this.statementId = statementId;
        exceptions = implConn.exceptions;
    }

    public void execute() throws SQLException {
        // A cursor left by the previous run is closed before the statement runs again.
        close();
        InformixSQLICommunication comm = implConn.comm;
        int columnCount = comm.execute(statementId, sql.getSQL());
        // A negative column count means the statement was not a query and the server counted rows.
        if (columnCount < 0) {
            rowsAffected = comm.getRowsAffected();
            nextResultType = ROW_COUNT;
        } else {
            try {
                resultSet = new InformixImplResultSet(this, readDescription(comm, columnCount));
            } catch (SQLException e) {
                // If the description cannot be read, the cursor just opened is closed before the
                // error is passed on.
                comm.closeStatement(statementId);
                throw e;
            }
            nextResultType = RESULT_SET;
        }
    }

    private InformixColumns readDescription(InformixSQLICommunication comm, int columnCount) throws SQLException {
        InformixColumns columns = new InformixColumns();
        try {
            for (int i = 0; i < columnCount; i++) {
                InformixColumn column = new InformixColumn();
                column.readColumnInfo(comm);
                columns.add(column);
            }
            UtilByteOrderedDataReader reader = comm.getReader();
            // The names come as one table after all the column information, preceded by its length
            // as a 16-bit number.
            byte[] names = new byte[reader.readInt16()];
            reader.readBytes(names, 0, names.length);
            // Columns are taken by position, from 1 to columnCount.
            for (int i = 1; i <= columnCount; i++) {
                InformixColumn column = (InformixColumn)columns.get(i);
                column.extractColumnName(comm.getTransliterator(), names);
                column.analyzeTypeInfo();
            }
        } catch (UtilException e) {
            // 08S01 is the SQLState of a broken communication link.
            throw exceptions.getException(e, "08S01"); //$NON-NLS-1$
        }
        return columns;
    }

    public BaseImplResultSet getNextResultSet() throws SQLException {
        return resultSet;
    }

    public int getRowsAffected() throws SQLException {
        return rowsAffected;
    }

    /**
     * Closes the cursor of the last query, if it is open.
     */
    public void close() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }
}
