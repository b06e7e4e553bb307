package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseDriver;

/**
 * The driver of jdbc:brabelia:sybase:// URLs.
 */
public class SybaseDriver extends BaseDriver {

    /**
     * Register with the java.sql.DriverManager.
     */
    static {
        registerDriver(new SybaseDriver());
    }
}
