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
 * SqlSelectCommand is a Command implementation that executes a SQL query.
 * @see com.brabelia.tools.toolshell.database.DatabaseConnectionCommandImpl
 * @see DatabaseConnectionContext
 */
public class SqlSelectCommand extends DatabaseConnectionCommandImpl {

    /**
     * Executes the command words as a SQL query, optionally printing the
     * results and the execution plan.
     * @param argIter Iterator over the arguments to the Command
     * @return true indicating that the Shell should continue
     */
    public boolean executeCommand(Iterator argIter) {
        // The statement is obtained from the context and released through the context in the
        // finally block, whether or not the query succeeds.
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
                ResultSet rs = stmt.executeQuery( CommandIterator.wordsToString(argIter) ); 

                // Print the results and plan, or just consume the result set
                if(getPrintResults()) {
                    // Labels and values are printed tab-separated, each row on its own line, with
                    // columns numbered from 1.
                    ResultSetMetaData rmeta = rs.getMetaData();
                    // Print the column names
                    for(int i=1; i<=rmeta.getColumnCount(); i++) {
                        printVerbose(rmeta.getColumnLabel(i) + "\t");
                    }
                    printlnVerbose("");
                                               
                    // Only rows actually printed are counted; the count appears only when results
                    // are printed.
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
                    // The count is passed as an argument to the message lookup.
                    printlnVerbose(ToolsPlugin.Util.getString("SqlSelectCommand.rows_retrieved", rsRows));                    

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
        return ToolsPlugin.Util.getString("SqlSelectCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("SqlSelectCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("SqlSelectCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("SqlSelectCommand.argHelp"); //$NON-NLS-1$
    }
}
