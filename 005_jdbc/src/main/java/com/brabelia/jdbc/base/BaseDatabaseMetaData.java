/*
 * Keeps a driver connection together with its database-specific metadata. The driver name and
 * version come only from the connection's class and the version constants, so they work even when
 * no impl metadata is set. The user name and the catalog calls are passed on to the impl metadata,
 * and each impl result set it returns is wrapped before being handed back.
 */
package com.brabelia.jdbc.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The metadata of a driver's connection (a java.sql.DatabaseMetaData through BaseInterfaceProxy):
 * the driver's name and version, and the catalog result sets of the driver's impl metadata.
 */
public class BaseDatabaseMetaData {

    /**
     * BaseDriver reports these same constants from getMajorVersion and getMinorVersion, so the two
     * always agree; getDriverVersion joins them as "3.5".
     */
    static final int DRIVER_MAJOR_VERSION = 3;
    static final int DRIVER_MINOR_VERSION = 5;

    /**
     * Its length is the suffix cut from the connection's simple class name, so that class name
     * must end with "Connection" to give a sensible product name.
     */
    private static final String CONNECTION = "Connection"; //$NON-NLS-1$

    private BaseConnection connection;
    private BaseImplDatabaseMetaData implMetaData;

    public BaseDatabaseMetaData(BaseConnection connection, BaseImplDatabaseMetaData implMetaData) {
        this.connection = connection;
        this.implMetaData = implMetaData;
    }

    /**
     * Returns the driver's name, made from its connection class: "Brabelia Informix JDBC Driver"
     * for InformixConnection.
     */
    public String getDriverName() {
        String name = connection.getClass().getSimpleName();
        return "Brabelia " + name.substring(0, name.length() - CONNECTION.length()) + " JDBC Driver"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getDriverVersion() {
        return DRIVER_MAJOR_VERSION + "." + DRIVER_MINOR_VERSION; //$NON-NLS-1$
    }

    public Connection getConnection() {
        return connection;
    }

    public String getUserName() throws SQLException {
        return implMetaData.getUserName();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return wrap(implMetaData.getTables(catalog, schemaPattern, tableNamePattern, types));
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return wrap(implMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return wrap(implMetaData.getPrimaryKeys(catalog, schema, table));
    }

    public ResultSet getSchemas() throws SQLException {
        return wrap(implMetaData.getSchemas());
    }

    private ResultSet wrap(BaseImplResultSet implResultSet) {
        // Catalog result sets belong to no statement, so the first argument is null; callers get
        // only the java.sql.ResultSet proxy.
        return new BaseResultSet(null, implResultSet).getProxy();
    }

    public int getDriverMajorVersion() {
        return DRIVER_MAJOR_VERSION;
    }

    public int getDriverMinorVersion() {
        return DRIVER_MINOR_VERSION;
    }
}
