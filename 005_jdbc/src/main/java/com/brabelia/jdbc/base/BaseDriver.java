package com.brabelia.jdbc.base;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of a database. A driver XDriver overrides nothing: its connection class
 * XConnection and its messages XLocalMessages are the classes of the same package and prefix, and
 * it accepts the URLs jdbc:brabelia:x://host:port;name=value;... where x is the prefix in lower
 * case. The host and port become the properties serverName and portNumber; a property set in the
 * URL wins over the same property given to connect, and those win over the driver's defaults.
 */
public abstract class BaseDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:brabelia:"; //$NON-NLS-1$
    private static final String URL_HOST_START = "://"; //$NON-NLS-1$
    private static final String DRIVER = "Driver"; //$NON-NLS-1$

    /**
     * Registers a driver with the java.sql.DriverManager.
     */
    protected static void registerDriver(BaseDriver driver) {
        // The checked SQLException becomes unchecked, so this can be called where checked
        // exceptions can't be thrown, such as a static initializer.
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints the driver's name and version, its URL form and its connection properties with their
     * descriptions, defaults and choices, and which are required.
     */
    protected static void dumpDriverInfo(BaseDriver driver) throws Exception {
        // The connection is never opened; only its property list and class name are used.
        BaseConnection connection = driver.createConnection();
        BaseDatabaseMetaData metaData = new BaseDatabaseMetaData(connection, null);
        PrintStream out = System.out;
        out.println(metaData.getDriverName() + ' ' + metaData.getDriverVersion());
        out.println("URL: " + driver.getURLPrefix() + "host:port;name=value;..."); //$NON-NLS-1$ //$NON-NLS-2$
        out.println("Properties:"); //$NON-NLS-1$
        // Empty properties make each property's value its default.
        DriverPropertyInfo[] infos = getPropertyInfos(connection).toArray(new BaseConnectionProperties());
        for (int i = 0; i < infos.length; i++) {
            StringBuffer line = new StringBuffer("  ").append(infos[i].name); //$NON-NLS-1$
            // Pads "  name" to 26 characters so the columns line up. A longer name is not cut.
            while (line.length() < 26) {
                line.append(' ');
            }
            line.append(infos[i].required ? "required  " : "optional  ").append(infos[i].description); //$NON-NLS-1$ //$NON-NLS-2$
            // An empty value means the property has no default.
            if (infos[i].value.length() > 0) {
                line.append(", default \"").append(infos[i].value).append('"'); //$NON-NLS-1$
            }
            if (infos[i].choices != null) {
                line.append(", choices"); //$NON-NLS-1$
                for (int c = 0; c < infos[i].choices.length; c++) {
                    line.append(c == 0 ? " \"" : ", \"").append(infos[i].choices[c]).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            out.println(line);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a URL the driver doesn't accept lets DriverManager try its other
        // drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        BaseConnection connection = createConnection();
        BaseConnectionProperties connProps = getConnectionProperties(url, info);
        // Defaults go in last and only for unset names. This is what gives the URL, then info,
        // then defaults their order.
        getPropertyInfos(connection).putDefaults(connProps);
        connection.open(connProps);
        return connection;
    }

    public boolean acceptsURL(String url) throws SQLException {
        // The match is case-sensitive: "jdbc:Brabelia:" is not accepted.
        return url.startsWith(getURLPrefix());
    }

    /**
     * Returns the driver's connection properties, each with its value in the URL or the given
     * properties, or else its default.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return getPropertyInfos(createConnection()).toArray(getConnectionProperties(url, info));
    }

    public int getMajorVersion() {
        return BaseDatabaseMetaData.DRIVER_MAJOR_VERSION;
    }

    public int getMinorVersion() {
        return BaseDatabaseMetaData.DRIVER_MINOR_VERSION;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Returns "jdbc:brabelia:x://" for the driver XDriver.
     */
    private String getURLPrefix() {
        String name = getClass().getSimpleName();
        return URL_PREFIX + name.substring(0, name.length() - DRIVER.length()).toLowerCase(Locale.ENGLISH) + URL_HOST_START;
    }

    /**
     * Makes an unopened connection of the driver's connection class, with the exceptions of its
     * component.
     */
    private BaseConnection createConnection() throws SQLException {
        String name = getClass().getName();
        // The full name without "Driver", so the Connection and LocalMessages classes must be in
        // the driver's package with the same prefix.
        String component = name.substring(0, name.length() - DRIVER.length());
        try {
            BaseConnection connection = (BaseConnection)newInstance(component + "Connection"); //$NON-NLS-1$
            // The exceptions are set before anything else can use the connection.
            connection.exceptions = new BaseExceptions((BaseLocalMessages)newInstance(component + "LocalMessages")); //$NON-NLS-1$
            return connection;
        } catch (ReflectiveOperationException e) {
            // The base messages are used because the component's messages may be the class that
            // failed to load.
            throw new BaseExceptions(new BaseLocalMessages()).getException(e);
        }
    }

    private Object newInstance(String className) throws ReflectiveOperationException {
        // The driver's own class loader finds classes beside it. Each class needs a no-argument
        // constructor that is accessible here.
        return Class.forName(className, true, getClass().getClassLoader()).getDeclaredConstructor().newInstance();
    }

    private static BaseDriverPropertyInfos getPropertyInfos(BaseConnection connection) {
        BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
        connection.getImplPropertyInfo(infos);
        return infos;
    }

    /**
     * Merges the given properties and, when the driver accepts the URL, the properties it sets.
     */
    private BaseConnectionProperties getConnectionProperties(String url, Properties info) throws SQLException {
        BaseConnectionProperties connProps = new BaseConnectionProperties();
        // propertyNames also lists names from info's default Properties.
        for (Enumeration names = info.propertyNames(); names.hasMoreElements();) {
            String name = (String)names.nextElement();
            connProps.put(name, info.getProperty(name));
        }
        // getPropertyInfo may pass a URL the driver doesn't accept; then only info is used.
        if (acceptsURL(url)) {
            // After the prefix, "h:9;a=b" splits into "h:9" and "a=b": serverName h, portNumber 9,
            // and a set to b.
            String[] parts = url.substring(getURLPrefix().length()).split(";"); //$NON-NLS-1$
            // The port is whatever follows the last colon. "h" sets no port, ":9" sets only the
            // port, and "h:" sets an empty portNumber.
            int colon = parts[0].lastIndexOf(':');
            String host = colon < 0 ? parts[0] : parts[0].substring(0, colon);
            if (host.length() > 0) {
                connProps.put("serverName", host); //$NON-NLS-1$
            }
            if (colon >= 0) {
                connProps.put("portNumber", parts[0].substring(colon + 1)); //$NON-NLS-1$
            }
            for (int i = 1; i < parts.length; i++) {
                int equals = parts[i].indexOf('=');
                // Parts with no '=' or an empty name, such as "a", "=b" or the empty part of ";;",
                // are skipped. "a=b=c" sets a to "b=c".
                if (equals > 0) {
                    connProps.put(parts[i].substring(0, equals), parts[i].substring(equals + 1));
                }
            }
        }
        return connProps;
    }
}
