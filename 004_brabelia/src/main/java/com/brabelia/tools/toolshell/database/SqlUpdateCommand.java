package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * SqlUpdateCommand is a Command implementation that executes a SQL update.
 * @see com.brabelia.tools.toolshell.database.DatabaseConnectionCommandImpl
 * @see DatabaseConnectionContext
 */
public class SqlUpdateCommand extends DatabaseConnectionCommandImpl {

    /**
     * Executes the command words as a SQL update and prints the number of
     * affected rows and the execution plan.
     * @param argIter Iterator over the arguments to the Command
     * @return true indicating that the Shell should continue
     */
    public boolean executeCommand(Iterator argIter) {
        // The statement is obtained from the context and released through it in the finally block,
        // whatever the outcome.
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();

        try {
            // Both checked exceptions are printed and swallowed, so the shell continues after a
            // failed update.
            Connection conn = dcContext.getConnection();

            // Not connected
            if ( conn == null ) {
                printlnError(
                    NOT_CONNECTED_ERROR_STRING);
            } else {

                // Statement uses the current connection object...
                Statement stmt = dcContext.getStatement();
                
                // Execute the update
                int numUpdated = stmt.executeUpdate( CommandIterator.wordsToString(argIter) );
                // The blank line separates the update output from any verbose echo before it.
                printlnVerbose("");
                // The affected-row count is appended after the message text; for statements that
                // return no count the driver reports 0.
                printlnVerbose(ToolsPlugin.Util.getString("SqlUpdateCommand.rows_affected") + numUpdated);

                // Output the execution plan
                printExecutionPlan(stmt);

            }
            
        } catch (SQLException e) {
            // Print exception output
            printlnSQLException(e);            
        
        } catch (ClassNotFoundException e)  {
            // Print exception output
            printlnException(e);  
        
        } finally {
            // Close the statement for the current connection...
            dcContext.closeStatement();
        }

        //
        // ALWAYS TRUE RESULT
        //
        return true;
    }

    public String getCommandName() {
        return ToolsPlugin.Util.getString("SqlUpdateCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("SqlUpdateCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("SqlUpdateCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("SqlUpdateCommand.argHelp"); //$NON-NLS-1$
    }
}
