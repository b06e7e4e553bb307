/*
 * Loading the class makes and registers one driver instance, and main prints the driver's
 * information, writing only an exception's message to standard error.
 */
package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseDriver;

/**
 * The driver of jdbc:brabelia:db2://host:port;databaseName=...; URLs.
 */
public class DB2Driver extends BaseDriver {

    /**
     * Register with the java.sql.DriverManager.
     */
    static {
        registerDriver(new DB2Driver());
    }

    public static void main(String[] args) {
        try {
            dumpDriverInfo(new DB2Driver());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
