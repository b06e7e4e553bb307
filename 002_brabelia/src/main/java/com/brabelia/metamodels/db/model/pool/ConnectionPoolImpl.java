/*
 * Supplies JDBC connections built by JDBCConnectionPoolHelper from the given properties and user
 * name; returnConnection closes a connection rather than keeping it for reuse. Batch support and
 * the database platform are each probed with a connection opened under an internal user name. The
 * answers are cached in instance fields that synchronized methods guard, so concurrent callers
 * share one probe. Each vendor query calls loadDBType before reading the cached platform.
 */
package com.brabelia.metamodels.db.model.pool;

import com.brabelia.common.config.JDBCConnectionPoolHelper;
import com.brabelia.common.jdbc.JDBCPlatform;
import com.brabelia.common.jdbc.JDBCPlatformFactory;
import com.brabelia.core.util.ArgCheck;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.exception.ResourceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;

public class ConnectionPoolImpl implements ConnectionPool {

    /**
     * Passed unchanged to JDBCConnectionPoolHelper on every getConnection call.
     */
    final Properties env;
    private JDBCPlatform platform;
    private boolean dbtypeloaded;
    private boolean supportsBatch = false;
    private boolean batchcapableChecked;
    private static final String INTERNAL_USER_NAME = "MetadataInternalUser";//$NON-NLS-1$
    
    public ConnectionPoolImpl(Properties env) {
        this.env = env;
    }
    
    /** 
     * @see com.brabelia.metamodels.db.model.pool.ConnectionPool#getConnection(java.lang.String)
     */
    public Connection getConnection(final String userName) throws ResourceException {
        // This check sits outside the try, so a failure here is not wrapped in a
        // ResourceException.
        ArgCheck.isNotNull(userName);
        try {
            return JDBCConnectionPoolHelper.getConnection(env, userName);
            
        } catch(Exception e) {
            String[] params = new String[] {};
            throw new ResourceException(e, DBModelPlugin.Util.getString("ConnectionPoolImpl.Unable_to_get_a_connection_from_the_Connection_Pool._1", params)); //$NON-NLS-1$
        }
    }
    
    /** 
     * @see com.brabelia.metamodels.db.model.pool.ConnectionPool#returnConnection(java.sql.Connection)
     */
    public void returnConnection(final Connection connection) {
        try {
            // Null and already-closed connections are ignored; a close failure is only logged as a
            // warning and never reaches the caller.
            if(connection != null && connection.isClosed() == false) {
                connection.close();
            }
            
        } catch (SQLException e) {
            String[] params = new String[] {};
            DBModelPlugin.Util.log(IStatus.WARNING, e, 
                 DBModelPlugin.Util.getString("ConnectionPoolImpl.Unable_to_close_the_connection_to_the_Design_Time_Metadata_Repository._1", params)); //$NON-NLS-1$
        }
    }
    
    /** 
     * @see com.brabelia.metamodels.db.model.pool.ConnectionPool#areConnectionsBatchCapable()
     */
    public synchronized boolean areConnectionsBatchCapable() {
        if(batchcapableChecked) {
            return this.supportsBatch;
        }
        
        Connection connection = null;
        try {
            connection = getConnection(INTERNAL_USER_NAME);
            
            // This lookup is held in a local that hides the platform field, so it does not fill
            // the cache that loadDBType uses.
            JDBCPlatform platform = JDBCPlatformFactory.getPlatform(connection);
            // For Derby the checked flag is set while supportsBatch keeps its false value, so
            // later calls also return false, and no log line is written on this path.
            if(platform.isDerby()) {
                // Derby connections are treated as not batch capable
                batchcapableChecked = true;
                return false;
            }
            DatabaseMetaData dmd = connection.getMetaData();
            if(dmd != null) {
               this.supportsBatch = dmd.supportsBatchUpdates();
            }
            // Set only after the metadata was read; if the probe throws, the flag stays false and
            // the next call probes again.
            batchcapableChecked = true;
            
        } catch (Throwable e) {
            // detection failures leave batching disabled
            
        } finally {
            if(connection != null) {
                returnConnection(connection);
            }
        }
        
        // Every non-Derby call that gets past the cache logs here, so a repeatedly failing probe
        // logs the not-supported message on each retry.
        if(!this.supportsBatch) {
            String[] params = new String[] {};
            DBModelPlugin.Util.log(IStatus.WARNING, DBModelPlugin.Util.getString("ConnectionPoolImpl.The_JDBC_Connection_given_to_the_Indexing_service_does_not_support_statement_batching_1", params)); //$NON-NLS-1$
        } else {
            String[] params = new String[] {};
            DBModelPlugin.Util.log(IStatus.WARNING, DBModelPlugin.Util.getString("ConnectionPoolImpl.The_JDBC_Connection_given_to_the_Indexing_service_was_found_to_support_statement_batching.__Batching_will_be_used_to_optimize_performance._1", params)); //$NON-NLS-1$
        }
        return this.supportsBatch;
    }
    
    /** 
     * Loads the JDBC platform of the pool's connections once.
     */
    private synchronized void loadDBType() {
        
        // Once a platform is found, later calls return at once; a failed lookup leaves the flag
        // false and returns quietly, so the next vendor query tries again.
        if(dbtypeloaded) {
            return;
        }
        
        Connection connection = null;
        try {
            connection = getConnection(INTERNAL_USER_NAME);
            this.platform = JDBCPlatformFactory.getPlatform(connection);
            dbtypeloaded = true;
            
        } catch (Throwable e) {
            return;
            
        } finally {
            if(connection != null) {
                returnConnection(connection);
            }
        }
        
    }
    
    /**
     * Each vendor check follows this pattern: load the platform once, then delegate to the
     * matching JDBCPlatform test, for example isSqlServer to isMSSQL.
     */
    public boolean isDB2() {
        loadDBType();
        return this.platform.isDB2();
    }
    
    public boolean isDerby() {
        loadDBType();
        return this.platform.isDerby();
    }
    
    public boolean isOracle() {
        loadDBType();
        return this.platform.isOracle();
    }
    
    public boolean isSqlServer() {
        loadDBType();
        return this.platform.isMSSQL();
    }
    
    public boolean isSybase() {
        loadDBType();
        return this.platform.isSybase();
    }
    
    public boolean isMySQL() {
        loadDBType();
        return this.platform.isMYSQL();
    }
    

}
