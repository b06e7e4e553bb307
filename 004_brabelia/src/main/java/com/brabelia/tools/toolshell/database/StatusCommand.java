package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * StatusCommand is a Command implementation that purely prints status
 * concerning this database connection.
 * @see com.brabelia.tools.toolshell.database.DatabaseConnectionCommandImpl
 * @see DatabaseConnectionContext
 */
public class StatusCommand extends DatabaseConnectionCommandImpl {

    /**
     * Looked up once when the class loads and shared by every invocation.
     */
    private static final String STATUS_PREFIX_MESSAGE =  ToolsPlugin.Util.getString("StatusCommand.status_prefix"); //$NON-NLS-1$

    /**
     * Prints the URL, driver, connected state, auto-commit, max rows and
     * query timeout of the current connection.
     * @param argIter Iterator over the arguments to the Command
     * @return true indicating that the Shell should continue
     */
    public boolean executeCommand(Iterator argIter) {
        // Set default connection properties in case these are requested while not connected

        String connectionUrl = ToolsPlugin.Util.getString("StatusCommand.not_available"); //$NON-NLS-1$
        // Every field starts as the not-available text, so whatever is not reached before an
        // exception or a missing connection still prints a value.
        String connectionDriver = ToolsPlugin.Util.getString("StatusCommand.not_available"); //$NON-NLS-1$
        String connectedStr = ToolsPlugin.Util.getString("StatusCommand.not_available"); //$NON-NLS-1$
        String autocommitStr = ToolsPlugin.Util.getString("StatusCommand.not_available"); //$NON-NLS-1$
        String maxrowsStr = ToolsPlugin.Util.getString("StatusCommand.not_available"); //$NON-NLS-1$
        String timeoutStr = ToolsPlugin.Util.getString("StatusCommand.not_available"); //$NON-NLS-1$
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();
        // Both checked exceptions are ignored, so status is always printed, with fields unset by
        // the failure left as not available.
        try {
                // Get the connection for the current connection...
                Connection conn = dcContext.getConnection();   

                // Get extra status
                connectionUrl = dcContext.getURL();  
                // URL and driver come from the context and are reported even when there is no open
                // connection.
                connectionDriver = dcContext.getDriver();  
                // A null or closed connection counts as not connected; auto-commit, max rows and
                // timeout then stay not available.
                if ( conn == null || conn.isClosed() ) {
                    connectedStr = ToolsPlugin.Util.getString("StatusCommand.no"); //$NON-NLS-1$
                } else {
                    connectedStr = ToolsPlugin.Util.getString("StatusCommand.yes"); //$NON-NLS-1$
                    autocommitStr = conn.getAutoCommit()+""; //$NON-NLS-1$
                    // A value of -1 means no limit is set, and the field is then shown as not
                    // available.
                    if ( dcContext.getMaxRows() != -1 ) {
                        maxrowsStr = dcContext.getMaxRows()+""; //$NON-NLS-1$
                    }
                    if ( dcContext.getQueryTimeout() != -1 ) {
                        timeoutStr = dcContext.getQueryTimeout()+""; //$NON-NLS-1$
                    }
                }  
        } catch (SQLException sqle)  {
        } catch (ClassNotFoundException e)  {
        }

        // The platform line separator keeps the multi-line status readable on any system.
        String LF = toolShell.getSystemLineSeparator();

        printlnVerbose(STATUS_PREFIX_MESSAGE);
        printlnVerbose( ToolsPlugin.Util.getString("StatusCommand.url") + connectionUrl + LF + //$NON-NLS-1$
                   ToolsPlugin.Util.getString("StatusCommand.driver") + connectionDriver + LF + //$NON-NLS-1$
                   ToolsPlugin.Util.getString("StatusCommand.connected") + connectedStr + LF + //$NON-NLS-1$
                   LF +
                   ToolsPlugin.Util.getString("StatusCommand.auto_commit") + autocommitStr + LF + //$NON-NLS-1$
                   ToolsPlugin.Util.getString("StatusCommand.max_rows") + maxrowsStr + LF + //$NON-NLS-1$
                   ToolsPlugin.Util.getString("StatusCommand.query_timeout") + timeoutStr + LF ); //$NON-NLS-1$
                   

        //
        // ALWAYS TRUE RESULT
        //
        return true;
    }

    public String getCommandName() {
        return ToolsPlugin.Util.getString("StatusCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("StatusCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("StatusCommand.shortHelp"); //$NON-NLS-1$

    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("StatusCommand.argHelp"); //$NON-NLS-1$
    }
}
