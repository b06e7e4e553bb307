package com.brabelia.modeler.jdbc;

/**
 * A JDBC driver known to the {@link JdbcManager}.
 */
public interface JdbcDriver {

    /**
     * @return the name the driver is known by
     */
    String getName();

    /**
     * @return the name of the class that implements java.sql.Driver for this driver
     */
    String getPreferredDriverClassName();

}
