/*
 * STAND-IN. Part of the stand-in for the product's embedded query engine (see EmbeddedEngine): a
 * deployed VDB, served as an in-memory H2 database.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.admin.api.objects.VDB;
import com.brabelia.vdb.edit.loader.VDBReader;
import com.brabelia.vdb.internal.edit.VdbEditingContextImpl;
import com.brabelia.vdb.internal.runtime.model.BasicVDBDefn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.XAConnection;

import org.h2.jdbcx.JdbcDataSource;

/**
 * One deployed version of a VDB: its archive's models (file name to XMI bytes) and definition,
 * and the in-memory H2 database that serves it while it is active.
 */
final class DeployedVdb implements VDB {

    private final String name;
    private final String version;
    private final BasicVDBDefn definition;
    /** model name to XMI bytes */
    private final Map models = new TreeMap();
    private final String url;
    private Connection keeper;

    DeployedVdb( String name,
                 String version,
                 byte[] archive ) throws IOException, SQLException {
        this.name = name;
        this.version = version;
        BasicVDBDefn defn = new BasicVDBDefn();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            String file = entry.getName();
            if (file.equals(VDBReader.DEFINITION_FILE)) {
                defn = VDBReader.read(new ByteArrayInputStream(zip.readAllBytes()));
            } else if (file.endsWith(".xmi") && !file.equals(VdbEditingContextImpl.MANIFEST_MODEL_NAME)) { //$NON-NLS-1$
                models.put(file.substring(0, file.length() - 4), zip.readAllBytes());
            }
        }
        this.definition = defn;
        this.url = "jdbc:h2:mem:vdb_" + name + '_' + version + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"; //$NON-NLS-1$ //$NON-NLS-2$
        this.keeper = DriverManager.getConnection(url);
    }

    public String getName() {
        return name;
    }

    public String getVDBVersion() {
        return version;
    }

    synchronized boolean isActive() {
        return keeper != null;
    }

    /**
     * @return an XA connection to the VDB's database, whose XAResource the engine's XA server uses
     */
    XAConnection connect() throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(url);
        return dataSource.getXAConnection();
    }

    /**
     * Drops the VDB's database; its connections are closed.
     */
    synchronized void stop() {
        if (keeper != null) {
            try {
                keeper.createStatement().execute("SHUTDOWN"); //$NON-NLS-1$
            } catch (SQLException e) {
                // the database is gone either way
            }
            keeper = null;
        }
    }
}
