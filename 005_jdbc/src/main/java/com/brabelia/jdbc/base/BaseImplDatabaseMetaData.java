package com.brabelia.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The database-specific part of a connection's metadata; each driver has its own subclass, which
 * gives the catalog result sets its server can tell.
 */
public abstract class BaseImplDatabaseMetaData {

    /**
     * Each method here throws SQLFeatureNotSupportedException unless the driver overrides it.
     * BaseDatabaseMetaData passes that straight to its caller.
     */
    public String getUserName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BaseImplResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BaseImplResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BaseImplResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BaseImplResultSet getSchemas() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
