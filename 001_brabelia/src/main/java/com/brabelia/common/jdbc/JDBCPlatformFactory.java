/*
 * Builds a JDBCPlatform from the database product name that a connection reports.
 */
package com.brabelia.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tells the platform of a connection.
 */
public final class JDBCPlatformFactory {

    private JDBCPlatformFactory() {
    }

    /**
     * Reads the metadata again on every call, and any SQLException from the driver propagates
     * unchanged.
     */
    public static JDBCPlatform getPlatform(Connection connection) throws SQLException {
        return new JDBCPlatform(connection.getMetaData().getDatabaseProductName());
    }
}
