/*
 * Loading this class registers one InformixDriver instance through registerDriver in the static
 * block; main prints that driver's information with dumpDriverInfo and writes any exception's
 * message to standard error.
 */
package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseDriver;

public class InformixDriver extends BaseDriver {
    private static String footprint = "$Revision:   3.0.8.0  $";

    /**
     * Register with the java.sql.DriverManager.
     */
    static {
        registerDriver(new InformixDriver());
    }

    public static void main(String[] args) {
	    try {
	        dumpDriverInfo(new InformixDriver());
	    }
	    catch (Exception e) {
	    	System.err.println(e.getMessage());
	    }
    }

}
