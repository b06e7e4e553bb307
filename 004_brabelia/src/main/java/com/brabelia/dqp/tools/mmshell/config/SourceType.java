package com.brabelia.dqp.tools.mmshell.config;

import java.util.Collections;
import java.util.List;

/**
 * A type of source that MMShell can add: the connector type its binding has, the JDBC driver that
 * reaches it, and the properties the user may give it.
 */
public class SourceType {

    private final String name;
    private final String connectorType;
    private final String driver;
    private final List properties;

    /**
     * @param name the name the user gives the type by, e.g. "H2"
     * @param connectorType the full name of the connector type in config.xml
     * @param driver the JDBC driver of the sources
     * @param properties the {@link TypeProperty}s of the sources
     */
    public SourceType(String name, String connectorType, String driver, List properties) {
        this.name = name;
        this.connectorType = connectorType;
        this.driver = driver;
        // The list is wrapped, not copied. Callers cannot change it through getProperties, but
        // changes to the list passed in still show through. A null list throws
        // NullPointerException.
        this.properties = Collections.unmodifiableList(properties);
    }

    public String getName() {
        return name;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public String getDriver() {
        return driver;
    }

    /**
     * @return the {@link TypeProperty}s
     */
    public List getProperties() {
        return properties;
    }
}
