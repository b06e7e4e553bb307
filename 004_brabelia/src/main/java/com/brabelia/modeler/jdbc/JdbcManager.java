package com.brabelia.modeler.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Finds the JDBC drivers that can serve a {@link JdbcSource} and opens connections to it.
 */
public interface JdbcManager {

    /**
     * @return the drivers that can serve the source; never null
     */
    JdbcDriver[] findDrivers( JdbcSource source );

    /**
     * @return the drivers with the given name; never null
     */
    JdbcDriver[] findDrivers( String driverName );

    /**
     * Opens a connection to the source through the driver, with the source's URL, user name and
     * properties and the given password.
     */
    Connection createConnection( JdbcSource source,
                                 JdbcDriver driver,
                                 String password ) throws JdbcException, SQLException;

    /**
     * @return the factory for the JDBC model objects
     */
    JdbcFactory getFactory();

}
