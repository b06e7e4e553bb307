/*
 * Reports how many JDBC sources the open VDB has and how many tables and columns each holds. Two
 * grouped queries over the shell's database connection count rows in System.Groups and
 * System.Elements per model, keyed by the upper-cased model name. It then walks the VDB context's
 * resources and keeps those for which JdbcManager finds a JDBC source. It looks up each one's
 * counts by its upper-cased file name and prints totals followed by one line per source. get()
 * creates a shared instance on first call and reuses it.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Shell command that prints counts of the open VDB's models, tables and columns.
 */
public class StatsCommand extends EmbeddedAdminCommandImpl {

    private static StatsCommand shared;

    public static StatsCommand get() {
        if (shared == null) {
            shared = new StatsCommand();
        }
        return shared;
    }

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * Prints the number of sources of the open VDB and of their tables and columns, then the
     * tables and columns of each source, as the System tables of the deployed VDB give them.
     */
    public boolean executeCommand(Iterator iterator) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        VDBContext context = getVDBContext();
        DatabaseConnectionContext dcContext = toolShell.getDatabaseConnectionContext();
        Map tables = new HashMap();
        Map columns = new HashMap();
        try {
            // With no connection nothing can be counted, so an error naming the VDB is printed and
            // the command stops. The finally block still closes the statement.
            if (dcContext.getConnection() == null) {
                printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_connection", context.getVDBName())); //$NON-NLS-1$
                return true;
            }
            // Model names are upper-cased in SQL and later matched against upper-cased resource
            // names, so case is ignored. For example, a model Parts with 3 tables is stored as
            // PARTS mapped to 3.
            count(dcContext, "select UCASE(ModelName), count(*) from System.Groups group by UCASE(ModelName)", tables); //$NON-NLS-1$
            count(dcContext, "select UCASE(ModelName), count(*) from System.Elements group by UCASE(ModelName)", columns); //$NON-NLS-1$
        } catch (SQLException e) {
            printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_metadata", context.getVDBName())); //$NON-NLS-1$
            printlnSQLException(e);
            return true;
        } finally {
            dcContext.closeStatement();
        }
        StringBuffer lines = new StringBuffer();
        int sources = 0;
        int allTables = 0;
        int allColumns = 0;
        // Resources without a JDBC source are skipped and add nothing to the totals.
        Resource[] resources = context.getResources();
        for (int i = 0; i < resources.length; i++) {
            if (JdbcManager.getJdbcSource(resources[i], toolShell) != null) {
                // The name is the last URI segment without its extension; for example, a URI
                // ending in Parts.xmi gives Parts.
                String name = resources[i].getURI().trimFileExtension().lastSegment();
                // A source with no rows in the query results counts as 0 tables or columns instead
                // of failing on a null.
                int tableCount = number(tables.get(name.toUpperCase()));
                int columnCount = number(columns.get(name.toUpperCase()));
                lines.append('\n').append(DQPToolsPlugin.UTIL.getString("StatsCommand.source", name, tableCount, columnCount)); //$NON-NLS-1$
                sources++;
                allTables += tableCount;
                allColumns += columnCount;
            }
        }
        // The totals line comes first, followed by the per-source lines, each already prefixed
        // with a newline.
        printlnVerbose(DQPToolsPlugin.UTIL.getString("StatsCommand.vdb", context.getVDBName(), sources, allTables, allColumns) + lines); //$NON-NLS-1$
        return true;
    }

    /**
     * Each result row puts the model name from column 1 and the count from column 2 into the map.
     * A repeated name would overwrite the earlier entry.
     */
    private static void count(DatabaseConnectionContext dcContext, String query, Map counts) throws SQLException {
        ResultSet rs = dcContext.getStatement().executeQuery(query);
        while (rs.next()) {
            counts.put(rs.getString(1), new Integer(rs.getInt(2)));
        }
        rs.close();
    }

    private static int number(Object count) {
        return (count == null ? 0 : ((Integer)count).intValue());
    }
}
