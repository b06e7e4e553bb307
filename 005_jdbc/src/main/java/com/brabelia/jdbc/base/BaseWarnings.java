package com.brabelia.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The chain of warnings of a connection.
 */
public class BaseWarnings {

    private SQLWarning first;

    /**
     * Adds an exception to the end of the chain as a warning with its message, state and code.
     */
    public void addExceptionAsWarning(SQLException e) {
        // The exception is kept as the warning's cause.
        SQLWarning warning = new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
        if (first == null) {
            first = warning;
        } else {
            // setNextWarning walks to the end of the chain, so each new warning goes after all
            // earlier ones, not just after the first.
            first.setNextWarning(warning);
        }
    }

    public SQLWarning get() {
        return first;
    }

    public void clear() {
        first = null;
    }
}
