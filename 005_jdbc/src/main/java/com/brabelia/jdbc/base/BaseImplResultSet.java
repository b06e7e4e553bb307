package com.brabelia.jdbc.base;

import java.sql.SQLException;

/**
 * The database-specific part of a result set: it fetches the rows and gives the values and the
 * column descriptions.
 */
public abstract class BaseImplResultSet {

    /** fetchAtPosition: the next row. */
    public static final int NEXT = 0;

    protected BaseImplStatement implStatement;
    protected BaseWarnings warnings;
    protected BaseExceptions exceptions;

    /**
     * Must be called before anything that may report an error, because exceptions comes from the
     * statement. Later changes to the statement's exceptions are not seen.
     */
    public void setImplStatement(BaseImplStatement implStatement) {
        this.implStatement = implStatement;
        exceptions = implStatement.exceptions;
    }

    public void setWarnings(BaseWarnings warnings) {
        this.warnings = warnings;
    }

    public abstract void close() throws SQLException;

    /**
     * Moves to the row at the given position (NEXT) and returns false when there is none.
     */
    public abstract boolean fetchAtPosition(int positionCode) throws SQLException;

    /**
     * Returns the value of a column of the current row, the first column being 1; a maxLength
     * of -1 means no limit.
     */
    public abstract BaseData getData(int columnIndex, int maxLength) throws SQLException;

    public abstract BaseColumns getColumnDescriptions();
}
