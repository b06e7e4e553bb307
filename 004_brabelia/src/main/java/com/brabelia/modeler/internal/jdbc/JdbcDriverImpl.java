package com.brabelia.modeler.internal.jdbc;

import com.brabelia.modeler.jdbc.JdbcDriver;

/**
 * A {@link JdbcDriver} named by a source type: the driver of the type and the class that
 * implements it.
 */
class JdbcDriverImpl implements JdbcDriver {

    private final String name;
    /**
     * Null for drivers built from a source that has no defined driver. findDrivers(String) then
     * matches them by name only.
     */
    private final String typeName;
    private final String className;

    /**
     * @param name the name the driver is known by
     * @param typeName the name of the source type that names the driver, or null
     * @param className the class that implements java.sql.Driver
     */
    JdbcDriverImpl( final String name,
                    final String typeName,
                    final String className ) {
        // No argument is checked. A null name makes findDrivers throw when it compares names.
        this.name = name;
        this.typeName = typeName;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    String getTypeName() {
        return typeName;
    }

    /**
     * The class that createConnection loads and instantiates.
     */
    public String getPreferredDriverClassName() {
        return className;
    }
}
