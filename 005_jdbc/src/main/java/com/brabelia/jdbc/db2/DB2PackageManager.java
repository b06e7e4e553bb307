package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.db2.drda.DRDACommunication;
import com.brabelia.jdbc.db2.drda.DRDALoginRequest;
import com.brabelia.jdbc.db2.drda.DRDAPkgNamCsn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Hands out the sections of the dynamic packages that statements run in. There is one package
 * per isolation level, SYSSHn00 in the connection's collection, where n tells the level; a
 * section number is in use by one statement at a time. A freed section is taken again only once
 * the unit of work it was used in has ended.
 */
public class DB2PackageManager {

    /** The number of dynamic sections when the dynamicSections property is not set. */
    private static final int DEFAULT_SECTIONS = 200;
    private static final String PACKAGE_PREFIX = "SYSSH"; //$NON-NLS-1$
    private static final String PACKAGE_SUFFIX = "00"; //$NON-NLS-1$

    private DRDACommunication comm;
    private DB2ImplConnection implConn;
    private int dynamicSections = DEFAULT_SECTIONS;
    private int nextSection = 1;
    /**
     * Sections that can be taken now, in the order they became free.
     */
    private LinkedList freeSections = new LinkedList();
    /**
     * Sections freed in the current unit of work; they wait for updatePackageSections.
     */
    private LinkedList releasedSections = new LinkedList();

    public DB2PackageManager(DRDACommunication comm, DB2ImplConnection implConn) {
        this.comm = comm;
        this.implConn = implConn;
    }

    /**
     * Sets up the sections after the login.
     */
    public void initialize(DRDALoginRequest loginRequest) throws SQLException {
        if (implConn.dynSectionsString != null && implConn.dynSectionsString.length() > 0) {
            // A value that is not a number throws NumberFormatException.
            dynamicSections = Integer.parseInt(implConn.dynSectionsString);
        }
        // A new login starts with every section unused.
        nextSection = 1;
        freeSections.clear();
        releasedSections.clear();
    }

    /**
     * Returns a free section of the package of an isolation level.
     */
    public DRDAPkgNamCsn getPackageSection(int isolationLevel) throws SQLException {
        int section;
        if (!freeSections.isEmpty()) {
            section = ((Integer)freeSections.removeFirst()).intValue();
        } else if (nextSection <= dynamicSections) {
            section = nextSection++;
        } else {
            throw implConn.exceptions.getException(7095, new String[] {Integer.toString(dynamicSections)});
        }
        // E.g. TRANSACTION_READ_COMMITTED gives a section of package SYSSH200.
        return new DRDAPkgNamCsn(implConn.collectionId, PACKAGE_PREFIX + getIsolationDigit(isolationLevel) + PACKAGE_SUFFIX, section);
    }

    /**
     * The digit of an isolation level: 1 uncommitted read, 2 cursor stability, 3 read stability,
     * 4 repeatable read, 5 no commit.
     */
    private static char getIsolationDigit(int isolationLevel) {
        switch (isolationLevel) {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                return '1';
            case Connection.TRANSACTION_REPEATABLE_READ:
                return '3';
            case Connection.TRANSACTION_SERIALIZABLE:
                return '4';
            case Connection.TRANSACTION_NONE:
                return '5';
            // TRANSACTION_READ_COMMITTED, and any level not listed, gives cursor stability.
            default:
                return '2';
        }
    }

    /**
     * Frees the section of a statement; it is taken again after the unit of work ends.
     */
    public void freeThisSectionNumber(DRDAPkgNamCsn pkgNamCsn) {
        if (pkgNamCsn != null && pkgNamCsn.sectionNumber > 0) {
            releasedSections.add(Integer.valueOf(pkgNamCsn.sectionNumber));
        }
    }

    /**
     * Makes the sections freed in the unit of work that ended available again.
     */
    public void updatePackageSections() {
        // Sections still free stay ahead of those just freed.
        freeSections.addAll(releasedSections);
        releasedSections.clear();
    }
}
