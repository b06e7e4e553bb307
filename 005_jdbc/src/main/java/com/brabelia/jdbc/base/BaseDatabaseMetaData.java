package com.brabelia.jdbc.base;

/**
 * The metadata of a driver's connection: so far the driver's name and version.
 */
public class BaseDatabaseMetaData {

    static final int DRIVER_MAJOR_VERSION = 3;
    static final int DRIVER_MINOR_VERSION = 5;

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

    public int getDriverMajorVersion() {
        return DRIVER_MAJOR_VERSION;
    }

    public int getDriverMinorVersion() {
        return DRIVER_MINOR_VERSION;
    }
}
