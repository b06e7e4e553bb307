/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

/**
 * A section of a package on the server: its collection, package name and section number.
 */
public class DRDAPkgNamCsn {

    public String collection;
    public String packageName;
    public int sectionNumber;

    public DRDAPkgNamCsn(String collection, String packageName, int sectionNumber) {
        this.collection = collection;
        this.packageName = packageName;
        this.sectionNumber = sectionNumber;
    }
}
