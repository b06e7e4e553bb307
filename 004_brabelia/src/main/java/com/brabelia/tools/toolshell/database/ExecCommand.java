package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * ExecCommand is a Command implementation that executes the given SQL
 * statement as a query on the current connection.
 * @see com.brabelia.tools.toolshell.database.DatabaseConnectionCommandImpl
 * @see DatabaseConnectionContext
 */
public class ExecCommand extends DatabaseConnectionCommandImpl {

    /**
     * Executes the command words as a SQL query, optionally printing the
     * results and the execution plan.
     * @param argIter Iterator over the arguments to the Command
     * @return true indicating that the Shell should continue
     */
    public boolean executeCommand(Iterator argIter) {
        // The result set and statement are declared outside the try so the finally block can close
        // the statement even when execution fails.
        ResultSet rs = null;
        Statement stmt = null;
        // Counts only rows printed; when results are not printed no count is kept or reported.
        int rowCount = 0;
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();

        try {

            // Either checked exception can be raised here or later, and both are printed rather
            // than passed up, so the shell keeps running.
            Connection conn = dcContext.getConnection();

            // Words are joined before the connection check, so the command text is echoed even
            // when not connected.
            String commandString = CommandIterator.wordsToString(argIter);
            printlnVerbose(commandString);

            // Not connected
            if ( conn == null ) {
                printlnError(
                        NOT_CONNECTED_ERROR_STRING);
            } else {

                // Statement uses the current connection object...
                stmt = dcContext.getStatement(); 

                // Execute the statement
                rs = stmt.executeQuery(commandString);

                // Print the results and plan, or just consume the result set
                if(getPrintResults()) {
                    // Column count is taken from the metadata on every loop test; labels and
                    // values share the same 1-based column order.
                    ResultSetMetaData rmeta = rs.getMetaData();
                    // Print the column names
                    for(int i=1; i<=rmeta.getColumnCount(); i++) {
                        printVerbose(rmeta.getColumnLabel(i) + "\t");
                    }
                    printlnVerbose("");
                                               
                    while(rs.next()) {

                        //Print columns
                        for(int i=1; i<=rmeta.getColumnCount(); i++) {
                            // A SQL NULL value is printed as the text "null" because string
                            // concatenation is used.
                            printVerbose(rs.getString(i) + "\t");
                        }
                        printlnVerbose("");

                        ++rowCount;
                    }
                    // write out row count message
                    printlnVerbose(""); 
                    // The row count is passed as an argument to the message lookup rather than
                    // appended to the text.
                    printlnVerbose(ToolsPlugin.Util.getString("ExecCommand.rows_retrieved", rowCount));                    

                    // Output the execution plan
                    printExecutionPlan(stmt);

                } else {
                    // consume the result set
                    while(rs.next()) {}
                }

                // only executed if no exceptions
                if ( rs != null ) {
                    // The result set itself is printed here, before it is closed, using its own
                    // string form.
                    printlnVerbose(ToolsPlugin.Util.getString("ExecCommand.result_set", rs)); //$NON-NLS-1$
                    rs.close();
                }

            }

        } catch (SQLException e) {
            // A failed query skips the result set close, leaving only the statement close in the
            // finally block.
            printlnSQLException(e);
            
        } catch (ClassNotFoundException e)  {
            printlnException(e);  

        } finally {
            try {
                // The statement taken from the context is closed directly here, not through the
                // context, and a close failure is reported without ending the command.
                if(stmt != null) stmt.close();
            } catch(SQLException e) {
                printlnError(ToolsPlugin.Util.getString("ExecCommand.error_closing_statement")); //$NON-NLS-1$
                printlnException(e);
            }
        }

        //
        // ALWAYS TRUE RESULT
        //
        return true;
    }

    public String getCommandName() {
        return ToolsPlugin.Util.getString("ExecCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("ExecCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("ExecCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("ExecCommand.argHelp"); //$NON-NLS-1$
    }
}
