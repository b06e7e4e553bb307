package com.brabelia.jdbc.base;

import java.sql.SQLException;

/**
 * The database-specific part of a statement. Its user calls setup, setSQL and execute, then
 * getNextResultType for each result in turn, and getNextResultSet or getRowsAffected for it.
 */
public abstract class BaseImplStatement {

    /** getNextResultType: no more results. */
    public static final int NO_MORE_RESULTS = 0;
    /** getNextResultType: the next result is a result set. */
    public static final int RESULT_SET = 1;
    /** getNextResultType: the next result is a count of rows. */
    public static final int ROW_COUNT = 2;

    /** Which DatabaseMetaData result set the statement gives, 0 when none. */
    public int databaseMetaDataResultSet;

    protected BaseImplConnection implConnection;
    protected BaseWarnings warnings;
    protected BaseExceptions exceptions;
    protected BaseSQL sql;
    /** The kind of the result that getNextResultType gives next. */
    protected int nextResultType = NO_MORE_RESULTS;

    public void setup(BaseImplConnection implConnection, BaseWarnings warnings) {
        this.implConnection = implConnection;
        this.warnings = warnings;
        // An exceptions set earlier, such as by the subclass, is kept; otherwise the connection's
        // is used.
        if (exceptions == null) {
            exceptions = implConnection.exceptions;
        }
    }

    public void setSQL(BaseSQL sql) {
        this.sql = sql;
    }

    public abstract void execute() throws SQLException;

    /**
     * Moves to the next result and returns its kind: RESULT_SET, ROW_COUNT or NO_MORE_RESULTS.
     */
    public int getNextResultType() throws SQLException {
        // The stored kind is given once. Each later call gives NO_MORE_RESULTS until
        // nextResultType is set again.
        int type = nextResultType;
        nextResultType = NO_MORE_RESULTS;
        return type;
    }

    /**
     * Called only after getNextResultType gave RESULT_SET.
     */
    public abstract BaseImplResultSet getNextResultSet() throws SQLException;

    /**
     * Returns the number of rows of a ROW_COUNT result.
     */
    public abstract int getRowsAffected() throws SQLException;

    public abstract void close() throws SQLException;
}
