package com.brabelia.jdbc;

import com.brabelia.dqp.embedded.EmbeddedEngine;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver of the query engine embedded in the process. Its URLs name a VDB and the
 * engine's properties file: <code>jdbc:brabelia:&lt;vdb&gt;@mmrofile:&lt;properties&gt;[;name=value...]</code>.
 * The VDB named <code>Admin</code> gives a connection whose
 * {@link com.brabelia.jdbc.api.Connection#getAdminAPI()} administers the engine; another VDB
 * must be deployed and active to be connected to.
 */
public class EmbeddedDriver implements Driver {

    private static final String PREFIX = "jdbc:brabelia:"; //$NON-NLS-1$
    private static final String PROPERTIES_FILE = "@mmrofile:"; //$NON-NLS-1$

    static {
        try {
            // Loading the class registers an instance with DriverManager; if registration fails,
            // class initialization fails and the driver cannot be used.
            DriverManager.registerDriver(new EmbeddedDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return a connection to the VDB the URL names, or null if the URL is not an embedded one
     */
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null rather than throwing is how JDBC lets DriverManager try the next driver.
        if (!acceptsURL(url)) {
            return null;
        }
        // The VDB name is the text between the prefix and the first @mmrofile:, e.g.
        // jdbc:brabelia:Parts@mmrofile:engine.properties gives Parts. Neither the file part nor
        // info is passed on.
        String vdbName = url.substring(PREFIX.length(), url.indexOf(PROPERTIES_FILE));
        return EmbeddedEngine.getInstance().connect(vdbName);
    }

    public boolean acceptsURL(String url) {
        // Requires at least one character between the prefix and @mmrofile:, so an empty VDB name
        // is refused; null is refused without throwing.
        return url != null && url.startsWith(PREFIX) && url.indexOf(PROPERTIES_FILE) > PREFIX.length();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 5;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
