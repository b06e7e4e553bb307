/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the
 * metadata of the VDB a connection is connected to, read from the H2 database that serves it, where
 * each model is a schema.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaRuntimeException;
import com.brabelia.dqp.service.MetadataService;
import com.brabelia.query.metadata.QueryMetadataInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A group "model.table" (or a table name that only one model holds) is in the model whose schema
 * holds the table.
 */
public class EmbeddedMetadataService implements MetadataService, QueryMetadataInterface {

    private static final String FIND_MODEL = "SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA' AND UPPER(TABLE_NAME) = UPPER(?) AND (? IS NULL OR UPPER(TABLE_SCHEMA) = UPPER(?))"; //$NON-NLS-1$

    private final String vdbName;
    private final String vdbVersion;
    private final Connection connection;

    /**
     * @param vdbVersion the version deployed, or null when any version asked for is this one
     */
    public EmbeddedMetadataService(String vdbName, String vdbVersion, Connection connection) {
        this.vdbName = vdbName;
        this.vdbVersion = vdbVersion;
        this.connection = connection;
    }

    public QueryMetadataInterface lookupMetadata(String name, String version) throws BrabeLiaComponentException {
        if (!vdbName.equalsIgnoreCase(name) || (vdbVersion != null && version != null && !vdbVersion.equals(version))) {
            throw new BrabeLiaComponentException("VDB " + name + " version " + version + " is not deployed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return this;
    }

    public String getModelName(String groupName) {
        int dot = groupName.lastIndexOf('.');
        String model = dot < 0 ? null : groupName.substring(0, dot);
        try (PreparedStatement ps = connection.prepareStatement(FIND_MODEL)) {
            ps.setString(1, groupName.substring(dot + 1));
            ps.setString(2, model);
            ps.setString(3, model);
            try (ResultSet rs = ps.executeQuery()) {
                String found = rs.next() ? rs.getString(1) : null;
                return rs.next() ? null : found;
            }
        } catch (SQLException e) {
            throw new BrabeLiaRuntimeException(e.getMessage());
        }
    }
}
