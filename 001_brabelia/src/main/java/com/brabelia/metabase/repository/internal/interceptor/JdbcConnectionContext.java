package com.brabelia.metabase.repository.internal.interceptor;

import java.sql.Connection;

/**
 * The repository connection that a command runs over.
 */
public class JdbcConnectionContext {

    private final Connection connection;

    /**
     * This class never opens or closes the connection it holds.
     */
    public JdbcConnectionContext(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
