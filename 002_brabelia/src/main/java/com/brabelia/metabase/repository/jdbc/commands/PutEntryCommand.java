/*
 * Inserts one row into the entries table for the repository item described by the command
 * parameters. execute first runs canExecute, which requires an id and a non-empty path, and
 * returns the result untouched when either is missing. It then splits the entry, version and
 * parent UUIDs into two long halves each and binds nine values to the bundle's insert SQL inside a
 * manual transaction. It copies the inserted values into the shared result. Failures are recorded
 * through updateStatus with a severity and a numeric code; only a MetabaseCoreException is
 * rethrown.
 */
package com.brabelia.metabase.repository.jdbc.commands;

import com.brabelia.core.id.UUID;
import com.brabelia.core.util.SqlResourceBundle;
import com.brabelia.metabase.repository.MetabaseCoreException;
import com.brabelia.metabase.repository.RepositoryParameters;
import com.brabelia.metabase.repository.RepositoryPlugin;
import com.brabelia.metabase.repository.internal.interceptor.JdbcConnectionContext;
import com.brabelia.metabase.repository.results.RepositoryResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.core.runtime.IStatus;

/**
 * PutEntryCommand is a repository command that will create an item in the
 * ENTRIES table.
 */
public class PutEntryCommand extends AbstractJdbcCommand {

    /**
     * PutEntryCommand constructor
     * @param bundle
     * @param parameters
     * @param connectionContext
     */
    protected PutEntryCommand(SqlResourceBundle bundle, 
                          			RepositoryParameters parameters,
                          			JdbcConnectionContext connectionContext) {
    	super(bundle, parameters, connectionContext);
	}

	/** 
     * @see com.brabelia.metabase.repository.jdbc.commands.AbstractJdbcCommand#canExecute()
     */
    public boolean canExecute() {
        // Both checks always run, so a request missing both id and path records two ERROR entries
        // with code 1 before returning false.
        boolean canExecute = true; 
        if (this.params.getId() == null) {
            String msg = RepositoryPlugin.Util.getString("PutEntryCommand.RepositoryParams_ID_may_not_be_null_2"); //$NON-NLS-1$
            updateStatus(IStatus.ERROR, 1, msg, null);
            canExecute = false;
        }
        // An empty path is rejected like a null one because execute takes its last segment as the
        // entry name.
        if (this.params.getPath() == null || this.params.getPath().isEmpty()) {
            String msg = RepositoryPlugin.Util.getString("PutEntryCommand.RepositoryParams_Path_may_not_be_null_5"); //$NON-NLS-1$
            updateStatus(IStatus.ERROR, 1, msg, null);
            canExecute = false;
        }
        
       return canExecute; 
    }

    /** 
     * @see com.brabelia.metabase.repository.jdbc.commands.AbstractJdbcCommand#execute()
     */
    public RepositoryResult execute() throws MetabaseCoreException {
        try {
            if (!canExecute()) {
                return this.result;
            }

            PreparedStatement statement = null;
            String           sql = null;
            // Read from the connection before auto-commit is forced off, so the finally block can
            // put the caller's mode back.
            boolean       autocommit = false;
            Connection connection = null;
            try {
                connection = getConnection();
                autocommit = connection.getAutoCommit();

                // The id must be a UUID; any other type fails this cast, lands in the Throwable
                // catch below and becomes ERROR code 4 with no row written.
                UUID entryUUID = (UUID)this.params.getId();
                String entryName = this.params.getPath().lastSegment();

                // Need the following two fields only if there's a version
                // specified
                String versionString = this.params.getVersion();
                // With no version string both halves stay null and a null version string is bound
                // as well.
                Long versionLeastSig = null;
                Long versionMostSig = null;
                if(versionString != null) {
                    UUID versionUUID = UUID.stringToObject(versionString);
                    versionLeastSig = new Long( UUID.getPart1(versionUUID) );
                    versionMostSig = new Long( UUID.getPart2(versionUUID) );                
                }
                
                // Need the following two fields only if there's a parent 
                Long parentLeast = null;
                Long parentMost = null;
                if(this.params.getParentId() != null) {
                    UUID parentUUID = (UUID)this.params.getParentId();
                    parentLeast = new Long( UUID.getPart1(parentUUID) );
                    parentMost = new Long( UUID.getPart2(parentUUID) );
                }

                // Bound in this order to parameters 1 to 9: entry id halves, name, upper-cased
                // name, version halves, version string, parent id halves. For an entry named
                // Orders the third and fourth values are Orders and ORDERS, so the InsertEntry SQL
                // must list its nine placeholders in this same order.
                Object[] args = new Object[] { new Long( UUID.getPart1(entryUUID) ),
                                               			   new Long( UUID.getPart2(entryUUID) ),
                                               			   entryName,
                                               			   entryName.toUpperCase(),
                                               			   versionLeastSig,
                                               			   versionMostSig,
                                               			   versionString,
                                               			   parentLeast,
                                               			   parentMost};
                
                sql = getBundle().getString("PutEntryCommand.InsertEntry");  //$NON-NLS-1$
                
                // this command needs to have autocommit set to false
                connection.setAutoCommit(false);

                // Execute the query

                statement = connection.prepareStatement(sql);
                for (int i = 0; i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                // Any count other than exactly one is reported as WARNING code 2 and returns
                // early; the finally block still runs and picks commit or rollback from the status
                // severity.
                int rowsUpdated = statement.executeUpdate();
                if (rowsUpdated != 1) {
                    String msg = RepositoryPlugin.Util.getString("PutEntryCommand.Failed_to_execute_the_query_7"); //$NON-NLS-1$
                    updateStatus(IStatus.WARNING, 2, msg, null);
                    return result;
                }

     
                // Reached only after a single-row insert, so a failed insert leaves these result
                // fields unset.
                result.setID( this.params.getId() );
                result.setVersion(versionString);
                result.setName(entryName);
                result.setParentId(this.params.getParentId());
                result.setItemType(this.params.getItemType());
            } catch (SQLException e) {
                // The SQL text goes into the message and is still null when the failure happens
                // before the bundle lookup.
                String msg = RepositoryPlugin.Util.getString("PutEntryCommand.Unable_to_execute_the_query,_and/or_process_the_results_8", sql); //$NON-NLS-1$
                updateStatus(IStatus.ERROR, 3, msg, e);
            } catch (Throwable e) {
                String msg = RepositoryPlugin.Util.getString("PutEntryCommand.Unable_to_execute_the_query,_and/or_process_the_results_9", sql); //$NON-NLS-1$
                updateStatus(IStatus.ERROR, 4, msg, e);
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                        statement = null;     
                    } catch (SQLException e) {
                        updateStatus(IStatus.ERROR, 11, e.getMessage(), e);
                    }
                }
                if (connection != null) {
                    // Rollback happens only when the status severity is ERROR here, which includes
                    // a statement-close failure (code 11). A lone WARNING from the row-count check
                    // is committed.
                    if (result.getStatus().getSeverity() == IStatus.ERROR) {
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                    // restore the autoCommit setting to whatever it was.
                    connection.setAutoCommit(autocommit);
                }
            }
        } catch (Throwable e) {
            // Exceptions from the finally block, such as a failing commit or rollback, arrive
            // here. A MetabaseCoreException keeps propagating, while anything else becomes ERROR
            // code 4 with its message appended.
            if (e instanceof MetabaseCoreException) {
                throw (MetabaseCoreException)e;
            }
            String msg = RepositoryPlugin.Util.getString("PutEntryCommand.Unexpected_error_trying_to_execute_command____1") + e.getMessage(); //$NON-NLS-1$
            updateStatus(IStatus.ERROR, 4, msg, e);
        }
        return result;
    }

    @Override
    public String getCommandName() {
        return RepositoryPlugin.Util.getString("PutEntryCommand.PutEntryCommand_1"); //$NON-NLS-1$
    }

    /**
     * The label and the command name are the same localized string.
     */
    public String getLabel() {
        return getCommandName();
    }

    public String getDescription() {
        return RepositoryPlugin.Util.getString("PutEntryCommand.Repository_command_to_add_an_item_to_the_ENTRIES_table_2"); //$NON-NLS-1$
    }

}
