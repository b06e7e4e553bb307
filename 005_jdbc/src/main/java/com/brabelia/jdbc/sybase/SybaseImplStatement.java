package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseImplStatement;
import com.brabelia.jdbc.sybase.tds.SybaseTDSCommunication;
import com.brabelia.jdbc.sybase.tds.SybaseTDSExecuteRequest;

import java.sql.SQLException;

/**
 * The Sybase-specific part of a statement: it sends its SQL as a language request and reads the
 * reply up to the rows of a query, which the result set then reads, or to the count of rows.
 */
public class SybaseImplStatement extends BaseImplStatement {

    SybaseTDSCommunication comm;

    private SybaseTDSExecuteRequest request;
    private SybaseImplResultSet resultSet;

    /**
     * resultSetType and resultSetConcurrency are accepted but not kept.
     */
    public SybaseImplStatement(SybaseTDSCommunication comm, int resultSetType, int resultSetConcurrency, BaseExceptions exceptions) {
        this.comm = comm;
        this.exceptions = exceptions;
    }

    public void execute() throws SQLException {
        // The previous query's unread rows are cleared before a new request is written on the same
        // reader and writer.
        close();
        SybaseImplConnection implConn = (SybaseImplConnection)implConnection;
        request = new SybaseTDSExecuteRequest(comm, implConn.reader, implConn.writer, sql.getSQL());
        request.submitRequest();
        request.setProcessMode(1);
        request.processReply(warnings);
        // Columns in the reply mean rows follow, which the result set reads from this same
        // request; otherwise only a count follows.
        if (request.getColumns() != null) {
            resultSet = new SybaseImplResultSet(this, request);
            nextResultType = RESULT_SET;
        } else {
            nextResultType = ROW_COUNT;
        }
    }

    public BaseImplResultSet getNextResultSet() throws SQLException {
        // Null after a row count or after close.
        return resultSet;
    }

    public int getRowsAffected() throws SQLException {
        // Needs a prior execute, since request stays null until then.
        return request.getRowsAffected();
    }

    /**
     * Reads what is left of the last query's rows.
     */
    public void close() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }
}
