package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.toolshell.CommandContext;
import com.brabelia.tools.toolshell.ToolShell;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The JDBC connection that a shell's database commands share, and the statement a command is
 * running on it. With lazy connections the connection is opened from the driver class and URL
 * when a command first asks for it, and again after it has been closed; otherwise there is no
 * connection and the commands report that they are not connected.
 */
public class DatabaseConnectionContext implements CommandContext {

    private static final String DQP_PROPERTIES_FILE = "mm.properties"; //$NON-NLS-1$

    protected ToolShell toolShell;
    private String url;
    private String driver;
    private String dqpHome;
    private boolean useLazyConnections;
    /**
     * -1 means unset, and the driver's default is kept; the same holds for queryTimeout.
     */
    private int maxRows = -1;
    private int queryTimeout = -1;
    private Connection connection;
    private Statement statement;

    public void setToolShell(ToolShell toolShell) {
        this.toolShell = toolShell;
    }

    /**
     * Returns the connection, opening it first if connections are lazy and there is none open.
     * Synchronized, as a shell may warm its connection on another thread.
     * @return the connection, or null when not connected (no lazy connections, or no URL yet)
     * @throws ClassNotFoundException if the driver class is not found
     */
    public synchronized Connection getConnection() throws SQLException, ClassNotFoundException {
        // Reopens a connection that was closed, by closeConnection or otherwise. Without a URL, or
        // without lazy connections, this returns the current connection, which may be null.
        if (useLazyConnections && url != null && (connection == null || connection.isClosed())) {
            // Loading the driver class registers it with the DriverManager.
            if (driver != null) {
                Class.forName(driver);
            }
            connection = DriverManager.getConnection(url);
        }
        return connection;
    }

    /**
     * Creates a statement on the connection (which the caller has got through getConnection),
     * with the max rows and query timeout if they are set; the statement made before is closed.
     */
    public Statement getStatement() throws SQLException {
        // Only one statement is kept at a time; the one before is closed first.
        closeStatement();
        // Never opens the connection: getConnection must have returned one first.
        statement = connection.createStatement();
        // Only -1 is skipped; 0 is passed on, which JDBC reads as no limit.
        if (maxRows != -1) {
            statement.setMaxRows(maxRows);
        }
        if (queryTimeout != -1) {
            statement.setQueryTimeout(queryTimeout);
        }
        return statement;
    }

    /**
     * Closes the last statement made, if any; a failure to close is ignored.
     */
    public void closeStatement() {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // nothing more to do with it
            }
            // Cleared even if close failed, so the statement is not closed again.
            statement = null;
        }
    }

    /**
     * Closes the statement and the connection; a lazy connection opens again when next asked for.
     */
    public synchronized void closeConnection() {
        // The statement is closed before the connection it was made on.
        closeStatement();
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // nothing more to do with it
            }
            // Cleared so that a lazy getConnection opens a new connection.
            connection = null;
        }
    }

    public void close() {
        closeConnection();
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * @return the statements' max rows, or -1 if not set
     */
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * @return the statements' query timeout in seconds, or -1 if not set
     */
    public int getQueryTimeout() {
        return queryTimeout;
    }

    public void setUseLazyConnections(boolean useLazyConnections) {
        this.useLazyConnections = useLazyConnections;
    }

    /**
     * The home folder of the embedded query engine (the query.home folder).
     */
    public String getDQPHome() {
        return dqpHome;
    }

    public void setDQPHome(String dqpHome) {
        this.dqpHome = dqpHome;
    }

    /**
     * The path of the engine's properties file in the DQP home, which an embedded connection's
     * URL names after "@mmrofile:".
     */
    public String getDQPProperties() {
        // With a null dqpHome, File resolves the name against the working directory.
        return new File(dqpHome, DQP_PROPERTIES_FILE).getAbsolutePath();
    }
}
