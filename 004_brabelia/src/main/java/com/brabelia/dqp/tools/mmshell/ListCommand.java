package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.core.ModelEditor;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.tools.toolshell.ToolShell;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;

public class ListCommand extends EmbeddedAdminCommandImpl {

    final static String ALL_SCHEMA_OBJECTS_KEYWORD = "ALL"; //$NON-NLS-1$
    final static String SCHEMA_SYSTEM = "System"; //$NON-NLS-1$
    final static String SCHEMA_MODELS = "System.Models"; //$NON-NLS-1$
    final static String SCHEMA_GROUPS = "System.Groups"; //$NON-NLS-1$

    // System Elements SB Constants
    final static String SCHEMA_ELEMENTS = "System.Elements"; //$NON-NLS-1$
    final static String SCHEMA_ELEMENTS_NAME = SCHEMA_ELEMENTS + ".Name"; //$NON-NLS-1$
    final static String SCHEMA_ELEMENTS_MODELNAME = SCHEMA_ELEMENTS + ".ModelName"; //$NON-NLS-1$
    final static String SCHEMA_ELEMENTS_GROUPFULLNAME = SCHEMA_ELEMENTS + ".GroupFullName"; //$NON-NLS-1$
    final static String SCHEMA_ELEMENTS_POSITION = SCHEMA_ELEMENTS + ".Position"; //$NON-NLS-1$

    // System KeyElement SB Constants
    final static String SCHEMA_KEYELEMENTS = "System.KeyElements"; //$NON-NLS-1$
    final static String SCHEMA_KEYELEMENTS_NAME = SCHEMA_KEYELEMENTS + ".Name"; //$NON-NLS-1$
    final static String SCHEMA_KEYELEMENTS_GROUPFULLNAME = SCHEMA_KEYELEMENTS + ".GroupFullName"; //$NON-NLS-1$
    final static String SCHEMA_KEYELEMENTS_KEYTYPE = SCHEMA_KEYELEMENTS + ".KeyType"; //$NON-NLS-1$

    // System ODBC/JDBC SB constants
    final static String SCHEMA_ODBC = "System.ODBC"; //$NON-NLS-1$
    final static String SCHEMA_JDBC = "System.JDBC"; //$NON-NLS-1$

    final static String PRIMARY_KEYTYPE = "Primary"; //$NON-NLS-1$
    private static ListCommand shared;

    /**
     * The shared instance is created lazily with no synchronization, so two threads calling this
     * at the same time may each create one.
     */
    public static ListCommand get() {
        if(shared == null) {
            shared = new ListCommand();
        }
        return shared;
    }

    public ListCommand() {
        super();
    }

    /**
     * @see com.brabelia.tools.toolshell.ToolCommand#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("ListCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.ToolCommand#getLongHelp()
     */
    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("ListCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.ToolCommand#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("ListCommand.shortHelp"); //$NON-NLS-1$
    }
    /**
     * @see com.brabelia.tools.toolshell.ToolCommand#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("ListCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.ToolCommand#execute(java.util.Iterator)
     */
    public boolean executeCommand(Iterator iterator) {
        // Returning true even when nothing is open tells the shell the command was handled, so no
        // further error is shown.
        if (!verifyOpen()){
            return true;
        }
        // Skip the command name
        iterator.next();
        // The model name, if specified
        if(iterator.hasNext()) {
            // getSourceName consumes the token or tokens naming the source, so the next hasNext
            // check sees only what follows the name.
            String srcName = getSourceName(iterator);

            // If there is an optional argument, the next token will be 'all'
            if(iterator.hasNext()) {
                String listOption = (String) iterator.next();
                if(!listOption.equalsIgnoreCase(ALL_SCHEMA_OBJECTS_KEYWORD)) {
                    printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.invalid_option", listOption)); //$NON-NLS-1$
                    return true;
                }

                listSourceTableColumns(srcName);
            } else {
                // Print tables for the source specified in arg

                VDBContext context = getVDBContext();
                try {
                    // "System" is not a resource in the VDB context, so the lookup is skipped for
                    // it and its tables are listed directly.
                    if (!srcName.equalsIgnoreCase(SCHEMA_SYSTEM)) {
                       // Fails if the arg is not a known source
                       context.findResource(srcName);
                    }
                    // A known source that has no tables prints nothing here; the false result is
                    // ignored.
                    listAllTables(srcName);
                }catch (Exception ce) {
                    //check to see if arg is a table name instead
                    boolean found = listTableColumns(srcName);
                    if(!found) {
                        printlnError(DQPToolsPlugin.UTIL.getString("VDBContext.noTable", srcName)); //$NON-NLS-1$
                    }
                }
            }
        } else {
            // Print the SB contents
            listVDB(ModelerCore.getModelEditor());
        }

        printHelp(DQPToolsPlugin.UTIL.getString("ListCommand.next_steps")); //$NON-NLS-1$
        return true;
    }

    /** Returns the actual source name, e.g. - BQTSC.XMI -> BQTSC
     * @param srcName
     *            The file name of the source
     * @return the name of the source
     */
    private String getActualSourceName(String srcName) {
        try {
            VDBContext context = getVDBContext();
            Resource resource = context.findResource(srcName);
            // Uses the resource file name without its extension, e.g. "BQTSC.XMI" gives "BQTSC".
            return resource.getURI().trimFileExtension().lastSegment();
        }catch(Throwable err) {
            if (srcName.equalsIgnoreCase("system")) { //$NON-NLS-1$
                return "System"; //$NON-NLS-1$
            }
            return srcName;
        }
    }

    /**
     * Doubles single quotes so the value can be embedded in a SQL string literal.
     */
    private static String escapeQuotes(String value) {
        // Only single quotes are doubled; a null value stays null and would end up in the query as
        // the text "null".
        return value == null ? null : value.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Lists the SYSTEM  schema model objects from the DQP
     */

    private void listSystemModels() {

        String query =
            "select Name from " + SCHEMA_MODELS + " WHERE Name IN ('" + SCHEMA_SYSTEM + "') " +
            " ORDER BY Name"; //$NON-NLS-1$

         DatabaseConnectionContext dcContext = toolShell.getDatabaseConnectionContext();
         try {
             Connection connection = dcContext.getConnection();
             if (connection == null) {
                 printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_connection", getVDBContext().getVDBName())); //$NON-NLS-1$
                 return;
             }

            Statement statement = dcContext.getStatement();
            ResultSet resultSet = statement.executeQuery(query);
            while (resultSet.next()) {
                printlnVerbose("  " + resultSet.getString(1) + ": " + SCHEMA_SYSTEM);  //$NON-NLS-1$//$NON-NLS-2$
            }
            resultSet.close();
        } catch (SQLException e) {
            printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_metadata", getVDBContext().getVDBName())); //$NON-NLS-1$
            printlnSQLException(e);
            return;
        } catch (ClassNotFoundException e) {
            printlnException(e);
            return;
        } finally {
            dcContext.closeStatement();
        }
    }

    /**
     * Lists the tables of the given source, excluding the System ODBC/JDBC tables
     * @param source The name of the JDBC Source
     * @return List the List of table names
     */
    private List getTablesForSource(String source) {

        // Compares the upper-cased ModelName with the caller's argument, so the caller must pass
        // the source name already upper-cased. System ODBC and JDBC groups are excluded by their
        // name prefix.
        String query =
            "Select FullName from " + SCHEMA_GROUPS
            + " where UCASE(ModelName) = '"+ escapeQuotes(source) + "'"
            + " AND FullName NOT IN (Select FullName from " + SCHEMA_GROUPS
            + " WHERE FullName LIKE '" + SCHEMA_ODBC + ".%'"
            + "OR FullName LIKE '" + SCHEMA_JDBC + ".%')"
            + " ORDER BY FullName"; //$NON-NLS-1$

         List list = new ArrayList();
         DatabaseConnectionContext dcContext = toolShell.getDatabaseConnectionContext();
         try {
             Connection connection = dcContext.getConnection();
             if (connection == null) {
                 printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_connection", getVDBContext().getVDBName())); //$NON-NLS-1$
                 return list;
             }

             Statement statement = dcContext.getStatement();
             ResultSet resultSet = statement.executeQuery(query);
             while (resultSet.next()) {
                 list.add(resultSet.getString(1));
             }
             resultSet.close();
        } catch (SQLException e) {
            printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_metadata", getVDBContext().getVDBName())); //$NON-NLS-1$
            printlnSQLException(e);
            return list;
        } catch (ClassNotFoundException e) {
            printlnException(e);
            return list;
        } finally {
            dcContext.closeStatement();
        }
        return list;
    }

    /**
     * Lists the columns for all tables of the given source from the SB
     */
    private void listSourceTableColumns(String sourceName) {
        String source = getActualSourceName(sourceName);
           // ModelName is compared exactly, not upper-cased, so this relies on getActualSourceName
           // returning the stored spelling. The outer join keeps columns that are not part of the
           // primary key.
           String query =
                "SELECT " + SCHEMA_ELEMENTS_GROUPFULLNAME + ", " + SCHEMA_ELEMENTS_NAME + ", DataType, KeyType, " + SCHEMA_ELEMENTS_POSITION
                + " FROM " + SCHEMA_ELEMENTS 
                + " LEFT OUTER JOIN " + SCHEMA_KEYELEMENTS 
                + " ON " + SCHEMA_KEYELEMENTS_NAME + "=" + SCHEMA_ELEMENTS_NAME
                + " AND " + SCHEMA_ELEMENTS_GROUPFULLNAME + "=" + SCHEMA_KEYELEMENTS_GROUPFULLNAME
                + " AND " + SCHEMA_KEYELEMENTS_KEYTYPE + "='" + PRIMARY_KEYTYPE + "'"
                + " Where " + SCHEMA_ELEMENTS_MODELNAME + "=" + "'" + escapeQuotes(source) + "'" 
                + " AND " +  SCHEMA_ELEMENTS_GROUPFULLNAME
                + " NOT IN (Select " + SCHEMA_ELEMENTS_GROUPFULLNAME + " from " + SCHEMA_ELEMENTS
                + " WHERE "  + SCHEMA_ELEMENTS_GROUPFULLNAME + " LIKE '" + SCHEMA_ODBC + ".%' "
                + " OR " + SCHEMA_ELEMENTS_GROUPFULLNAME + " LIKE '" + SCHEMA_JDBC + ".%')"
                + " ORDER BY GroupFullName, Position";

        printlnVerbose(DQPToolsPlugin.UTIL.getString("ListCommand.contents_all", source)); //$NON-NLS-1$
        listAllTableColumns(query);
    }
    /**
     * Lists the columns for a given table from the SB
     */
    private boolean listTableColumns(String tableName) {
        // Upper-cased to match the UCASE comparisons in the query below.
        String table = tableName.toUpperCase();
           String query =
               "SELECT " + SCHEMA_ELEMENTS_GROUPFULLNAME + ", " + SCHEMA_ELEMENTS_NAME + ", DataType, KeyType, " + SCHEMA_ELEMENTS_POSITION
               + " FROM " + SCHEMA_ELEMENTS
               + " LEFT OUTER JOIN " + SCHEMA_KEYELEMENTS
               + " ON " + SCHEMA_KEYELEMENTS_NAME + "=" + SCHEMA_ELEMENTS_NAME
               + " AND " + SCHEMA_ELEMENTS_GROUPFULLNAME + "=" + SCHEMA_KEYELEMENTS_GROUPFULLNAME
               + " AND " + SCHEMA_KEYELEMENTS_KEYTYPE + "='" + PRIMARY_KEYTYPE + "'"
               + " Where (UCASE(" + SCHEMA_ELEMENTS_GROUPFULLNAME + ") LIKE '%." + escapeQuotes(table) +"'" //$NON-NLS-1$
               + " OR UCASE(" + SCHEMA_ELEMENTS_GROUPFULLNAME + ") = '" + escapeQuotes(table) + "')"
               + " AND " +  SCHEMA_ELEMENTS_GROUPFULLNAME
               + " NOT IN (Select " + SCHEMA_ELEMENTS_GROUPFULLNAME + " from " + SCHEMA_ELEMENTS
               + " WHERE "  + SCHEMA_ELEMENTS_GROUPFULLNAME + " LIKE '" + SCHEMA_ODBC + ".%' "
               + " OR " + SCHEMA_ELEMENTS_GROUPFULLNAME + " LIKE '" + SCHEMA_JDBC + ".%')"
               + " ORDER BY GroupFullName, Position";

        return listAllTableColumns(query);
    }
    /**
     * Processes the resultSet for listColumns.
     */
    private boolean listAllTableColumns(String query) {
        StringBuffer  sb = new StringBuffer();
        boolean resultsFlag = false;

        DatabaseConnectionContext dcContext = toolShell.getDatabaseConnectionContext();
        try {
            Connection connection = dcContext.getConnection();
            if (connection == null) {
                printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_connection", getVDBContext().getVDBName())); //$NON-NLS-1$
                 return false;
             }

            Statement statement = dcContext.getStatement();
            ResultSet resultSet = statement.executeQuery(query);
            String tableName = ""; //$NON-NLS-1$
            while (resultSet.next()) {
                resultsFlag = true;
                // Rows arrive ordered by GroupFullName, so a new table heading is written only
                // when column 1 changes; the first row always differs from the initial empty name.
                // Comparison ignores case, so two group names differing only in case share one
                // heading.
                if (!resultSet.getString(1).equalsIgnoreCase(tableName)) {
                    tableName = resultSet.getString(1);
                    sb.append(ToolShell.LINE_FEED);
                    sb.append("  " + tableName); //$NON-NLS-1$
                    sb.append(ToolShell.LINE_FEED);
                }
                sb.append("    " + resultSet.getString(2) + ": " + resultSet.getString(3)); //$NON-NLS-1$ //$NON-NLS-2$
                // KeyType is non-null only where the outer join matched a primary key element of
                // the same group and name; other columns get a null KeyType, and the constant is
                // the receiver so null gives false.
                if (PRIMARY_KEYTYPE.equalsIgnoreCase(resultSet.getString(4))) {
                    sb.append(" - "); //$NON-NLS-1$
                    sb.append(DQPToolsPlugin.UTIL.getString("ListCommand.pkey")); //$NON-NLS-1$
                }
                sb.append(ToolShell.LINE_FEED);
            }
            // A blank line is appended even when there are no rows, so an empty result still
            // prints one line break.
            sb.append(ToolShell.LINE_FEED);
            resultSet.close();
        } catch (SQLException e) {
            printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_metadata", getVDBContext().getVDBName())); //$NON-NLS-1$
            printlnSQLException(e);
        } catch (ClassNotFoundException e) {
            printlnException(e);
        } finally {
            dcContext.closeStatement();
        }
        printVerbose(sb.toString());
        return resultsFlag;
    }

    /**
     * Lists all tables under the give source
     * @param source The name of the JDBC source
     * @return boolean, false if the source has no tables.
     */
    boolean listAllTables(String source){
        boolean resultsFlag = false;
        StringBuffer sb = new StringBuffer();

        // call getTablesForSource querying the DQP
        Iterator iter = getTablesForSource(source.toUpperCase()).iterator();

        if(iter.hasNext()) {
            // The header is printed only when tables exist, so an unknown or empty source produces
            // no output and returns false.
            printlnVerbose(DQPToolsPlugin.UTIL.getString("ListCommand.contents_tables", getActualSourceName(source))); //$NON-NLS-1$
            resultsFlag = true;
            while(iter.hasNext()) {
                String table = iter.next().toString();
                sb.append("  "+ table + ToolShell.LINE_FEED); //$NON-NLS-1$
            }
        }
        printVerbose(sb.toString());
        return resultsFlag;
    }

    /**
     * Lists resource information regarding the running VDB.
     */
    private void listVDB(ModelEditor editor) {
        // Print VDB information
        try {
            // Get the running VDB context
            VDBContext context = getVDBContext();
            // Known VDBs are listed before the SB contents; an empty text prints a "no VDBs" line
            // instead.
            listKnownVDBs(context);

            // Get list of imported JDBC sources to the SB
            List importedSources = getImportedSources();
            // Print SB contents
            printlnVerbose("\n" + DQPToolsPlugin.UTIL.getString("ListCommand.vdb_header", context.getVDBName())); //$NON-NLS-1$ //$NON-NLS-2$

         // SYSTEM Model
            listSystemModels();

            // Print resources
            int resourceListings = 0;
            Resource[] resources = context.getResources();
            for (int i = 0; i < resources.length; i++) {
                Resource resource = resources[i];
                // Resources that do not resolve to a JDBC source are skipped and not counted.
                JdbcSource source = JdbcManager.getJdbcSource(resource, toolShell);

                // Only print XMI model listings for JDBC sources.
                if (source != null) {
                    resourceListings++;

                    String sourceName = resource.getURI().trimFileExtension().lastSegment();
                    String sourceType = JdbcManager.getJdbcSourceType(source);

                    // Determine if source is in database
                    boolean imported = isImported(sourceName, importedSources);

                    // Print source model listing
                    printSource(sourceName, sourceType, imported);
                }
            }

            // Print message if no JDBC models were printed
            if (resourceListings == 0) {
                // Reached only when no resource in the context resolved to a JDBC source.
                printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.no_sources")); //$NON-NLS-1$
            }

        } catch (Exception err) {
            toolShell.printlnException(err);
        }
    }

    /**
     * Lists the known VDBs.
     */
    private void listKnownVDBs(VDBContext context) throws Exception {
        // The shell is cast to MMShell, so this command needs to be run from that shell.
        String text = ((MMShell)toolShell).getKnownVdbsText();
        if (text.length() == 0){
            printlnVerbose("  " + DQPToolsPlugin.UTIL.getString("ListCommand.no_vdbs")); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            printlnVerbose(text);
        }
    }

    /**
     * Prints source information to the console.
     */
    private void printSource(String sourceName, String sourceType, boolean sourceImported) {
        String result = DQPToolsPlugin.UTIL.getString("ListCommand.output_source", sourceName, sourceType); //$NON-NLS-1$
        if (!sourceImported) {
            result = result + " - " + DQPToolsPlugin.UTIL.getString("ListCommand.not_imported"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        printlnVerbose(result);
    }

    /**
     * Uses the DQP to query the SB to get a list of all sources in the system
     * @return List the List of source names
     */
    private List getImportedSources() {
        String query =
            "select DISTINCT ModelName from " + SCHEMA_GROUPS; //$NON-NLS-1$

        // Every failure path returns the list as far as it was filled, often empty, so all sources
        // then show as not imported.
        List sources = new ArrayList();
        DatabaseConnectionContext dcContext = toolShell.getDatabaseConnectionContext();
        try {
            Connection connection = dcContext.getConnection();
            if (connection == null) {
                printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_connection", getVDBContext().getVDBName())); //$NON-NLS-1$
                 return sources;
             }

            Statement statement = dcContext.getStatement();
            ResultSet resultSet = statement.executeQuery(query);
            while (resultSet.next()) {
                sources.add(resultSet.getString(1));
            }
            resultSet.close();
        } catch (SQLException e) {
            printlnError(DQPToolsPlugin.UTIL.getString("ListCommand.error_vdb_metadata", getVDBContext().getVDBName())); //$NON-NLS-1$
            printlnSQLException(e);
            return sources;
        } catch (ClassNotFoundException e) {
            printlnException(e);
            return sources;
        } finally {
            dcContext.closeStatement();
        }
        return sources;
    }

    /**
     * Determines if the source has been imported to the system.
     *
     * @param sourceName
     *            The name of the model
     */
    private boolean isImported(String sourceName, List importSources) {
        return importSources.contains(sourceName);
    }
}
