/*
 * Removes every stored record of one model, identified by the request message, from a relational
 * data dictionary and, when enabled, from a model repository through an EcoreModelShredder.
 * execute() takes one pooled connection into a field, runs the dictionary deletion and then the
 * repository deletion according to the config flags, restores the connection's auto-commit setting
 * and returns it to the pool. The dictionary path looks up every transaction ID stored for the
 * model, and for each one deletes rows from the detail tables listed in the index table, then the
 * index, intersect, relationship and model tables. Each table group commits on its own, so a
 * failure partway leaves the earlier deletions committed.
 */
package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.core.jdbc.JDBCTranslator;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.repository.EcoreModelShredder;

import org.eclipse.core.runtime.IStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Command to delete the data from the Data Dictionary for the input model_id.
 * The input message is an instance of <code>MetabaseRepositoryShredderComponentRequest</code>.  The message should have
 * a valid <code>modelID</code> set on it. 
 */
public class DeleteFileCommand implements Command {

    /**
     * Request read for the user name, model ID, version, repository path and name, and updated
     * with a transaction state when processing succeeds.
     */
    private MetabaseRepositoryShredderComponentRequest message;
    private ConnectionPool pool;
    private MetabaseRepositoryShredderConfigSource config;
    /**
     * When false, a successful execute() leaves the message's transaction state untouched.
     */
    private boolean notifyWhenFinishedProcessing = true;
    /**
     * Lets a caller skip the repository deletion even when the config enables it; see
     * setDeleteFromMMR.
     */
    private boolean deleteFromMMR = true;
    /**
     * Stays null with the three-argument constructor unless setMMRShredder is called.
     */
    private EcoreModelShredder ecoreModelShredder;
    /**
     * Set only by execute(); every delete and query helper below relies on it, so none can run
     * before execute() has obtained the connection.
     */
    private Connection connection;
    /**
     * Auto-commit value the connection had when taken from the pool; the helpers switch it off for
     * their own transactions and restore this value afterwards.
     */
    private boolean origAutoCommit;

    /**
     * Constructor.
     * @param pool the ConnectionPool to be used by the DeleteFileCommand.
     * @param config the configuration source
     * @param responseMsg the MetabaseRepositoryShredderComponentRequest message.
     * @see Command#execute()
     */
    public DeleteFileCommand(ConnectionPool pool, MetabaseRepositoryShredderConfigSource config, MetabaseRepositoryShredderComponentRequest responseMsg) {
        // Any null argument rejects the command at construction, so execute() never has to check
        // these three references.
        if(pool == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("DeleteFileCommand.The_connection_pool_passed_into_the_Constructor_of_the_DeleteFileCommand_was_null.__Unable_to_instantiate_command._1")); //$NON-NLS-1$
        }
        if(responseMsg == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("DeleteFileCommand.The_ResponseMessage_passed_into_the_Constructor_of_the_DeleteFileCommand_was_null.__Unable_to_instantiate_command._2")); //$NON-NLS-1$
        }
        if( config == null ) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("DeleteFileCommand.The_configuration_source_instance_used_to_instantiate_a_DeleteFileCommand_was_null.__Cannot_instantiate._1")); //$NON-NLS-1$
        }
        this.config = config;
        this.pool = pool;
        this.message = responseMsg;
    }

    /**
     * Constructor.
     * @param pool the ConnectionPool to be used by the DeleteFileCommand.
     * @param config the configuration source
     * @param responseMsg the MetabaseRepositoryShredderComponentRequest message.
     * @param notifyWhenFinished true means set the transaction state of the message on completion.
     * @param ecoreModelShredder the EcoreModelShredder to use for MMR integration
     * @see Command#execute()
     */
    public DeleteFileCommand(ConnectionPool pool, MetabaseRepositoryShredderConfigSource config, MetabaseRepositoryShredderComponentRequest responseMsg, boolean notifyWhenFinished, EcoreModelShredder ecoreModelShredder) {
        // Delegates so the same null checks apply; the shredder itself is not checked and may be
        // null.
        this(pool, config, responseMsg);
        this.notifyWhenFinishedProcessing = notifyWhenFinished;
        this.ecoreModelShredder = ecoreModelShredder;
    }

    /** 
     * @throws ProcessingException if there is a problem on execution of the command.
     * @see Command#execute()
     */
    public void execute() throws ProcessingException {
        ProcessingException exception = null;

        // The same user name selects the pooled connection used for every step below.
        String username = message.getUserName();
        this.connection = getConnection(username);

        // A dictionary failure is held rather than thrown, so the repository deletion is still
        // attempted and the connection is still restored and returned.
        if(config.enableDTC()) {
            try {
                deleteModelFromOldDTC();
            } catch(ProcessingException pe) {
                exception = pe;
            }
        }
        if(config.enableMMR() && this.deleteFromMMR) {
            try {
                deleteModelFromMMR();
            } catch(ProcessingException pe) {
                exception = pe;
            }
        } 

        // reset the original auto commit value
        try {
            // Runs whether or not a deletion failed, so the pooled connection goes back with the
            // auto-commit value it had before this command changed it.
            connection.setAutoCommit(this.origAutoCommit);
        } catch (SQLException sq) {
            throw new ProcessingException(sq);
        } finally {
            // Returned in finally so the connection reaches the pool even when restoring
            // auto-commit throws.
            this.pool.returnConnection(connection);
        }
        
        // now throw the error; throw the last one in case both fail
        if(exception != null) {
            throw exception;
        }
        
        // here, then no errors, set status
        if(notifyWhenFinishedProcessing) {
            // Reached only when neither deletion path threw.
            this.message.setTransactionState(4);
        }
    }

    /**
     * Call before execute() to take effect; it is read only by the repository branch there.
     */
    public void setDeleteFromMMR(boolean deleteFromMMR) {
        this.deleteFromMMR = deleteFromMMR;
    }

    /**
      * Delete the model from the new MM Repository
      */
     private void deleteModelFromMMR() throws ProcessingException {
         try {
             // Catches every Exception, so a null shredder or any failure inside deleteModel
             // surfaces as a ProcessingException carrying the model name.
             this.ecoreModelShredder.deleteModel(message.getModelRepositoryPath(), message.getModelVersion());
         } catch(Exception error) {
             throw new ProcessingException(error, DBModelPlugin.Util.getString("ModelProcessor.model_deleting_error", new Object[] {message.getModelName()})); //$NON-NLS-1$
         }
     }
    

    private void deleteModelFromOldDTC() throws ProcessingException {
        String username = this.message.getUserName();
        Object modelID = this.message.getModelID();
        String modelVersion = this.message.getModelVersion();
        // A null model ID cannot be looked up, so it is logged and reported as a processing
        // failure instead of deleting nothing.
        if( modelID != null ) {
            // May be empty, in which case the loop runs zero times and the call succeeds without
            // deleting anything.
            List txnIDs = getTxnIDsForModelID(modelID, modelVersion, username);
            
            Iterator iter = txnIDs.iterator();
            while(iter.hasNext()) {
                // Transaction IDs are handled one at a time; an exception stops the loop and keeps
                // the deletions already committed for earlier IDs.
                Long txnID = (Long)iter.next();
                deleteAllForTxnID(txnID.longValue(), username);
            }
        } else {
            String[] params = new String[] {};
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.The_Model_ID_object_retreived_from_the_MetabaseRequest_for_the_DeleteFileCommand_was_null.__Cannot_process_this_command._1",params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, message);
            throw new ProcessingException(message);
        }
    }

    /**
     * Tries to delete everything from the DD for a particular TRANSACTION_ID.
     */
    private void deleteAllForTxnID(long txnID, String username) throws ProcessingException {
        
        // Must run before the index rows are deleted, because it reads the detail table names for
        // this transaction from the index query.
        deleteAllFromMetaclassTables(username, txnID);
        deleteAllFromIndexTable(username, txnID);
        deleteAllFromMetamodelsToMdlIntersect(username, txnID);
        deleteAllFromRelationshipsTable(username, txnID);
        deleteAllFromRelationshipsTable(username, txnID);
        deleteAllFromModelsTable(username, txnID);

    }
    
    /**
     * Deletes this transaction's rows from each detail table named in the index, committing them
     * all together.
     */
    private void deleteAllFromMetaclassTables(String username, long txnID) throws ProcessingException {
        List statements;
        List tableNames;
        Statement statement = null;

        String sql = null;
        try {
            // Table names are read before auto-commit is switched off; a ProcessingException from
            // this lookup is not caught here, yet the finally still resets auto-commit.
            tableNames = getTablesToBeDeletedFrom(txnID, username, connection);
            statements = createDeleteStatements(tableNames, txnID);
            Iterator iter = statements.iterator();
            // With auto-commit off, the deletes over all detail tables form one transaction,
            // committed once after the loop.
            connection.setAutoCommit(false);

            statement = connection.createStatement();
            // execute the dynamic statements of every detail table
            while(iter.hasNext()) {
                // Kept outside the loop body so the error message can name the statement that
                // failed; it stays null if the failure came before any statement ran.
                sql = (String) iter.next();
                statement.execute(sql);
            }
            connection.commit();
        } catch (SQLException e) {
            try {
                // A rollback failure is swallowed so the original SQLException is the one logged
                // and rethrown.
                connection.rollback();
            } catch (SQLException sqe) {} // don't do anything
            String[] params = new String[] { sql };
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.There_was_an_error_executing_the_statement____{0}___for_a_DeleteFileCommand._4", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);
        } finally {
            closeStatement(statement);
            // Restores the auto-commit value taken in getConnection, after the statement is
            // closed.
            resetAutoCommit();
        }
    }

    /**
     * Deletes this transaction's rows from DD_INDEX in a transaction of its own.
     */
    private void deleteAllFromIndexTable(String username, long txnID) throws ProcessingException {
        PreparedStatement statement = null;
        try {
            connection.setAutoCommit(false);
            // The ID is bound as a parameter, unlike the detail-table deletes, whose text is built
            // with the ID inline.
            statement = connection.prepareStatement("DELETE  FROM DD_INDEX WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1, txnID);
            statement.execute();
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException sqe) {} // don't do anything
            String[] params = new String[] { txnID + "" }; //$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_index_table_for_the_transaction_id__{0}._1", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);
        } finally {
            closeStatement(statement);
            resetAutoCommit();
        }
    }

    /**
     * Same pattern as the index delete, applied to the DD_MDL_MTAMDL intersect table.
     */
    private void deleteAllFromMetamodelsToMdlIntersect(String username, long txnID) throws ProcessingException {
        PreparedStatement statement = null;
        try {
            connection.setAutoCommit(false);
            statement = connection.prepareStatement("DELETE  FROM DD_MDL_MTAMDL WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1, txnID);
            statement.execute();
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException sqe) {} // don't do anything
            String[] params = new String[] { txnID + "" }; //$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_metamodels_to_models_intersect_table_for_the_transaction_id__{0}._2", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);
        } finally {
            closeStatement(statement);
            resetAutoCommit();
        }
    }

    /**
     * Same single-statement delete-and-commit pattern, applied to DD_RELATIONSHIPS.
     */
    private void deleteAllFromRelationshipsTable(String username, long txnID) throws ProcessingException {
        PreparedStatement statement = null;
        try {
            connection.setAutoCommit(false);
            statement = connection.prepareStatement("DELETE  FROM DD_RELATIONSHIPS WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1, txnID);
            statement.execute();
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException sqe) {} // don't do anything
            String[] params = new String[] { txnID + "" }; //$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_relationships_table_for_the_transaction_id__{0}._3", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);
        } finally {
            closeStatement(statement);
            resetAutoCommit();
        }
    }

    /**
     * Same pattern for DD_MDL; the transaction IDs were already collected into a list, so deleting
     * these rows does not change the IDs still left to process.
     */
    private void deleteAllFromModelsTable(String username, long txnID) throws ProcessingException {
        PreparedStatement statement = null;
        try {
            connection.setAutoCommit(false);
            statement = connection.prepareStatement("DELETE  FROM DD_MDL WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1, txnID);
            statement.execute();
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException sqe) {} // don't do anything
            String[] params = new String[] { txnID + "" }; //$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_models_table_for_the_transaction_id__{0}._4", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);
        } finally {
            closeStatement(statement);
            resetAutoCommit();
        }
    }

    /**
     * Builds one SQL text per table name, in list order; an empty list yields an empty list and so
     * no statements.
     */
    private List createDeleteStatements(List tablesToBeDeletedFrom, long txnID) {
        List deleteStatements = new ArrayList();
        Iterator iter = tablesToBeDeletedFrom.iterator();
        while(iter.hasNext()) {
            String tableName = (String)iter.next();
            // For a table named DD_X and txnID 42 this yields DELETE FROM DD_X WHERE DD_X.TXN_ID =
            // 42.
            String statement = new StringBuffer("DELETE FROM ").append(tableName).append(" ").append("WHERE") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            .append(" ").append(tableName).append(".").append("TXN_ID").append(" = ").append(txnID).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            deleteStatements.add(statement);
        }
        return deleteStatements;
    }

    /**
     * Returns the names of the tables that this particular transaction's data is stored in.
     */
    private List getTablesToBeDeletedFrom(long txnID, String username, Connection connection) throws ProcessingException {
        
        PreparedStatement statement = null;
        List tablesList = new ArrayList();
        try {
            statement = connection.prepareStatement(JDBCTranslator.SelectFromIndexForTxnID.SQL);
            statement.setLong(1, txnID);

            // execute() is followed by getResultSet(), which returns the rows of this query.
            statement.execute();

            ResultSet set = statement.getResultSet();

            while(set.next()) {
                String tableName = set.getString("DETAIL_TBLE_NME"); //$NON-NLS-1$
                tablesList.add(tableName);
            }
        } catch(SQLException e) {
            String[] params = new String[]{txnID + ""}; //$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_get_the_table_names_for_the_transaction__{0}_from_the_index_table._3", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);
        } finally {
            // Closing the statement also closes its result set under JDBC rules, so the set is not
            // closed separately.
            closeStatement(statement);
        }
        return tablesList;
    }

    /**
     * Returns the TXN_ID of every matching model row as a Long, possibly an empty list; the caller
     * guarantees modelID is not null.
     */
    private List getTxnIDsForModelID(Object modelID, String modelVersion, String username) throws ProcessingException {

        List ids = new ArrayList();
        PreparedStatement statement = null;
        try {

            // A UUID is matched through its two long parts bound to two parameters; the version is
            // not bound in this branch.
            if( modelID instanceof UUID ) {
                UUID uuid = (UUID) modelID;
                long uuid1 = UUID.getPart1(uuid);
                long uuid2 = UUID.getPart2(uuid);

                statement = connection.prepareStatement(JDBCTranslator.SelectFromMdlTableForModelUUID.SQL);
                statement.setLong(1, uuid1);
                statement.setLong(2, uuid2);
                statement.execute();

                ResultSet set = statement.getResultSet();
                while(set.next()) {
                    long txnID = set.getLong("TXN_ID"); //$NON-NLS-1$
                    ids.add(new Long(txnID));
                }
            } else {
                // Any other ID type is matched by its string form together with the model version.
                String lgclID = modelID.toString();
                statement = connection.prepareStatement(JDBCTranslator.SelectFromMdlTableForModelLgclID.SQL);
                statement.setString(1, lgclID);
                statement.setString(2, modelVersion);
                statement.execute();

                ResultSet set = statement.getResultSet();
                while(set.next()) {
                    long txnID = set.getLong("TXN_ID"); //$NON-NLS-1$
                    ids.add(new Long(txnID));
                }
            }
        } catch (SQLException e1) {
            String[] params = new String[]{modelID.toString()};
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Failed_trying_to_get_the_transaction_id_for_the_modelID_{0}._Unable_to_process_the_DeleteFileCommand._5", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e1, message);
            throw new ProcessingException(e1, message);
        } finally {
            closeStatement(statement);
        }

        return ids;
    }

    /**
     * Takes connections from the pool until one is open, handing closed ones back, and records the
     * open one's auto-commit value.
     */
    private Connection getConnection(String username) throws ProcessingException {
        try {
            Connection connection = null;
            while(true) {
                connection = this.pool.getConnection(username);
                if( !connection.isClosed() ) {
                    break;
                }
                // A closed connection is handed back before the next request so it is not held by
                // this command.
                this.pool.returnConnection(connection);
            }
            this.origAutoCommit = connection.getAutoCommit();
            return connection;
        } catch(Exception e1) {
            String[] params = new String[] { };
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_get_a_Connection_to_execute_a_DeleteFileCommand.__Cannot_execute_command._2", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e1, message);
            throw new ProcessingException(e1, message);
        }
    }

    /**
     * Null-safe; a close failure is only logged as a warning, so it never replaces the exception
     * that led to the finally block.
     */
    private void closeStatement(Statement statement) {
        if(statement != null) {
            try {
                statement.close();
            } catch (SQLException e2) {
                String[] params = new String[] { };
                DBModelPlugin.Util.log(IStatus.WARNING, e2, DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_close_the_JDBC_statement_in_the_DeleteFileCommand._6", params)); //$NON-NLS-1$
            }
        }
    }

    /**
     * Failures are logged as warnings instead of thrown, since it runs in finally blocks where a
     * throw would hide the original exception.
     */
    private void resetAutoCommit() {
        try {
            connection.setAutoCommit(origAutoCommit);
        } catch (SQLException e2) {
            String[] params = new String[] { };
            DBModelPlugin.Util.log(IStatus.WARNING, e2, DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_close_the_JDBC_statement_in_the_DeleteFileCommand._6", params)); //$NON-NLS-1$
        }
    }
    
    /**
     * Sets the shredder used to delete the model from the MM Repository.
     * @param shredder the EcoreModelShredder to use
     */
    public void setMMRShredder(EcoreModelShredder shredder) {
        this.ecoreModelShredder = shredder;
    }
}
