package com.brabelia.common.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the database that a component's properties name. Each connection comes
 * with auto-commit off, so that its user commits or rolls back its own work.
 */
public final class JDBCConnectionPoolHelper {

    public static final String DRIVER = "metadata.jdbc.driver"; //$NON-NLS-1$
    public static final String URL = "metadata.jdbc.url"; //$NON-NLS-1$
    public static final String USER = "metadata.jdbc.user"; //$NON-NLS-1$
    public static final String PASSWORD = "metadata.jdbc.password"; //$NON-NLS-1$

    private JDBCConnectionPoolHelper() {
    }

    /**
     * @param env the properties naming the driver, URL, user and password
     * @param userName the user the connection is for (for the log only; the database user comes from env)
     */
    public static Connection getConnection(Properties env, String userName) throws SQLException, ClassNotFoundException {
        String driver = env.getProperty(DRIVER);
        // When no driver is named, or the name is empty, nothing is loaded and DriverManager must
        // find a driver for the URL on its own.
        if (driver != null && driver.length() > 0) {
            Class.forName(driver);
        }
        // A missing user or password is sent as an empty string. A missing URL is passed on as
        // null.
        Connection connection = DriverManager.getConnection(env.getProperty(URL), env.getProperty(USER, ""), env.getProperty(PASSWORD, "")); //$NON-NLS-1$ //$NON-NLS-2$
        // Callers must commit or roll back and close the connection themselves.
        connection.setAutoCommit(false);
        return connection;
    }
}
