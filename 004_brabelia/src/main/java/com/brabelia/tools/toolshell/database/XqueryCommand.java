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
 * XqueryCommand is a Command implementation that executes the text following
 * the XQUERY keyword as a query on the current connection.
 * @see com.brabelia.tools.toolshell.database.DatabaseConnectionCommandImpl
 * @see DatabaseConnectionContext
 */
public class XqueryCommand extends DatabaseConnectionCommandImpl {

    /**
     * Never reports the command as complete.
     * @param commandWords List of Strings containing current command
     * @return always false
     */
    public boolean isComplete(List commandWords) {
        // Always false, so the shell never treats the collected words as a finished command from
        // this check alone.
        return false;
    }

    /**
     * Expects the first word to be the XQUERY keyword; an empty iterator makes the first next call
     * throw.
     */
    public boolean executeCommand(Iterator argIter) {

        // Step over the XQUERY keyword
        argIter.next();
        
        // Only the words after the keyword are sent as the query text.
        String commandString = CommandIterator.wordsToString(argIter);
        
        // The statement is obtained from the context and released through it in the finally block.
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();
        try {
            // Both checked exceptions are printed and swallowed, so the command always returns
            // true.
            Connection conn = dcContext.getConnection();

            // Not connected
            if ( conn == null ) {
                printlnError(
                        NOT_CONNECTED_ERROR_STRING);
            } else {

                // Statement uses the current connection object...
                Statement stmt = dcContext.getStatement(); 

                // Execute the statement
                ResultSet rs = stmt.executeQuery(commandString);

                // Print the results and plan, or just consume the result set
                if(getPrintResults()) {
                    // Labels and values are printed tab-separated, one row per line, with columns
                    // numbered from 1.
                    ResultSetMetaData rmeta = rs.getMetaData();
                    // Print the column names
                    for(int i=1; i<=rmeta.getColumnCount(); i++) {
                        printVerbose(rmeta.getColumnLabel(i) + "\t");
                    }
                    printlnVerbose("");
                                               
                    // Only rows actually printed are counted.
                    int rsRows = 0;
                    while(rs.next()) {

                        //Print columns
                        for(int i=1; i<=rmeta.getColumnCount(); i++) {
                            // A SQL NULL value prints as the text "null".
                            printVerbose(rs.getString(i) + "\t");
                        }
                        printlnVerbose("");

                        ++rsRows;
                    }
                    // write out row count message
                    printlnVerbose(""); 
                    // The count is appended after the message text instead of being passed to the
                    // message lookup.
                    printlnVerbose(ToolsPlugin.Util.getString("XqueryCommand.rows_retrieved") + rsRows);                    

                    // Output the execution plan
                    printExecutionPlan(stmt);

                } else {
                    // consume the result set
                    while(rs.next()) {}
                }

                // only executed if no exceptions
                rs.close();

            }

        } catch (SQLException e) {
            // On failure the result set is not closed here; only the statement is released in the
            // finally block.
            printlnSQLException(e);
            
        } catch (ClassNotFoundException e)  {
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
        return ToolsPlugin.Util.getString("XqueryCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("XqueryCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("XqueryCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("XqueryCommand.argHelp"); //$NON-NLS-1$
    }
}
