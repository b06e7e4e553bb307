/*
 * Abstraction over a source of JDBC connections: callers get a connection per user name, give it
 * back through returnConnection, and can ask about batch support and the database vendor.
 */
package com.brabelia.metamodels.db.model.pool;

import com.brabelia.metamodels.db.model.exception.ResourceException;

import java.sql.Connection;

public interface ConnectionPool {
    
    public Connection getConnection( String userName) throws ResourceException;
    public void returnConnection(Connection connection);
    public boolean areConnectionsBatchCapable();
    
    public boolean isOracle();
    public boolean isDB2();
    public boolean isSybase();
    public boolean isDerby();
    public boolean isSqlServer();
    public boolean isMySQL();
    
}
