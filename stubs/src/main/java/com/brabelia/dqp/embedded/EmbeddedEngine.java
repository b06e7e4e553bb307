/*
 * STAND-IN. This is not the product's query engine, which can't be had here. It keeps the VDBs
 * deployed in this process and serves each active one as an in-memory H2 database (see
 * DeployedVdb); its admin side is the registry of those VDBs.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.admin.api.core.Admin;
import com.brabelia.admin.api.objects.AdminOptions;
import com.brabelia.admin.api.objects.VDB;
import com.brabelia.dqp.internal.process.ConnectionTransactions;
import com.brabelia.jdbc.api.Connection;
import com.brabelia.license.LicenseChecker;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.XAConnection;

/**
 * Stand-in for the embedded query engine: the registry of deployed VDBs by name (one version of
 * each, the last deployed), and its admin API.
 */
public final class EmbeddedEngine implements Admin {

    /** The VDB whose connections administer the engine */
    public static final String ADMIN_VDB = "Admin"; //$NON-NLS-1$

    /** The status that stops a VDB */
    public static final int STOPPED = 4;

    private static final EmbeddedEngine INSTANCE = new EmbeddedEngine();

    /** upper-case name to DeployedVdb */
    private final Map vdbs = new TreeMap();

    /** numbers the client connections */
    private int connections;

    private EmbeddedEngine() {
    }

    public static EmbeddedEngine getInstance() {
        return INSTANCE;
    }

    /**
     * @return a connection to the active VDB of the name, or one to the admin API for "Admin"
     * @throws SQLException if there is no such VDB or it is stopped
     */
    public Connection connect( String vdbName ) throws SQLException {
        if (ADMIN_VDB.equalsIgnoreCase(vdbName)) {
            return EngineConnection.create(DriverManager.getConnection("jdbc:h2:mem:"), this, null, null); //$NON-NLS-1$
        }
        DeployedVdb vdb;
        String connectionID;
        synchronized (this) {
            vdb = (DeployedVdb)vdbs.get(vdbName.toUpperCase());
            connectionID = String.valueOf(++connections);
        }
        if (vdb == null || !vdb.isActive()) {
            throw new SQLException("VDB " + vdbName + " is not deployed or not active."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // transactions go through the TransactionProcessor, as far as the licence allows them
        XAConnection xa = vdb.connect();
        java.sql.Connection h2 = xa.getConnection();
        ConnectionTransactions transactions = new ConnectionTransactions(new EmbeddedTransactionService(h2, xa.getXAResource()),
                                                                         new EmbeddedMetadataService(vdb.getName(), vdb.getVDBVersion(), h2),
                                                                         new EmbeddedTrackingService(true),
                                                                         LicenseChecker.hasValidProductLicense("Transactions", "5.0"), //$NON-NLS-1$ //$NON-NLS-2$
                                                                         connectionID, System.getProperty("user.name"), vdb.getName(), vdb.getVDBVersion()); //$NON-NLS-1$
        return EngineConnection.create(h2, this, transactions, xa);
    }

    public synchronized Collection getVDBs( String vdbName ) {
        Collection result = new ArrayList();
        for (Iterator iter = vdbs.values().iterator(); iter.hasNext();) {
            VDB vdb = (VDB)iter.next();
            if ("*".equals(vdbName) || vdb.getName().equalsIgnoreCase(vdbName)) { //$NON-NLS-1$
                result.add(vdb);
            }
        }
        return result;
    }

    /**
     * Stops the VDB when the status is {@link #STOPPED}; other statuses change nothing.
     */
    public synchronized void changeVDBStatus( String name,
                                              String version,
                                              int status ) {
        DeployedVdb vdb = (DeployedVdb)vdbs.get(name.toUpperCase());
        if (status == STOPPED && vdb != null && vdb.getVDBVersion().equals(version)) {
            vdb.stop();
        }
    }

    /**
     * Deploys the archive as the next version of the VDB, which replaces (and stops) the one before.
     * @throws IllegalArgumentException if the archive cannot be read or served
     */
    public synchronized VDB addVDB( String name,
                                    byte[] vdbFile,
                                    AdminOptions options ) {
        DeployedVdb old = (DeployedVdb)vdbs.get(name.toUpperCase());
        int version = 1;
        if (old != null) {
            old.stop();
            version = Integer.parseInt(old.getVDBVersion()) + 1;
        }
        try {
            DeployedVdb vdb = new DeployedVdb(name, String.valueOf(version), vdbFile);
            vdbs.put(name.toUpperCase(), vdb);
            return vdb;
        } catch (Exception e) {
            throw new IllegalArgumentException("VDB " + name + " cannot be deployed: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
