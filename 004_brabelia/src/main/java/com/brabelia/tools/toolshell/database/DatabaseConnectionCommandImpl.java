package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.CommandImpl;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;

/**
 * Base class of the commands that run on the shell's database connection (its
 * DatabaseConnectionContext); they are listed under the SQL help heading. Their SQL may run over
 * several lines: it ends with ';' or with the end of the input.
 */
public abstract class DatabaseConnectionCommandImpl extends CommandImpl {

    public static final String CATEGORY_SQL = "SQL"; //$NON-NLS-1$

    /**
     * Read from the bundle once, when the class loads.
     */
    public static final String NOT_CONNECTED_ERROR_STRING = ToolsPlugin.Util.getString("DatabaseConnectionCommandImpl.not_connected"); //$NON-NLS-1$

    public DatabaseConnectionContext getDatabaseConnectionContext() {
        return toolShell.getDatabaseConnectionContext();
    }

    public String getHelpCategory() {
        return CATEGORY_SQL;
    }

    /**
     * Never complete at a line end: the command goes on until ';'.
     */
    public boolean isComplete(List commandWords) {
        return false;
    }

    /**
     * In debug mode, prints what the driver reported on how the statement ran: JDBC has no call
     * for a plan, so drivers report it as warnings on the statement. Prints nothing when there
     * are none.
     */
    protected void printExecutionPlan(Statement stmt) throws SQLException {
        if (!toolShell.getDebug()) {
            return;
        }
        SQLWarning warning = stmt.getWarnings();
        // The heading is printed only when there is at least one warning.
        if (warning != null) {
            printlnVerbose(ToolsPlugin.Util.getString("DatabaseConnectionCommandImpl.plan")); //$NON-NLS-1$
        }
        // Walks the whole chain, one message per line.
        for (; warning != null; warning = warning.getNextWarning()) {
            printlnVerbose(warning.getMessage());
        }
    }
}
