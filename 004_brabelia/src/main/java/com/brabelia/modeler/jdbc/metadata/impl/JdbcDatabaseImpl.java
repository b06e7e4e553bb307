package com.brabelia.modeler.jdbc.metadata.impl;

import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.metadata.Includes;
import com.brabelia.modeler.jdbc.metadata.JdbcNode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * The root node of a source database's metadata, read through a connection.
 * <p>
 * Reading the metadata is not written yet: every member but the constructor throws
 * UnsupportedOperationException.
 * </p>
 */
public class JdbcDatabaseImpl implements JdbcNode {

    private final Connection connection;
    private final String name;
    private final JdbcNodeSelections selections;

    /**
     * @param connection the connection to the source database
     * @param name the name of the node, or null
     * @param selections the selection state of the nodes
     */
    public JdbcDatabaseImpl( Connection connection,
                             String name,
                             JdbcNodeSelections selections ) {
        this.connection = connection;
        this.name = name;
        this.selections = selections;
    }

    public IPath getPath() {
        throw new UnsupportedOperationException();
    }

    public JdbcNode[] getChildren() throws JdbcException {
        throw new UnsupportedOperationException();
    }

    public void setSelected( boolean selected ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Selects the nodes the database imports when no paths are given.
     */
    public IStatus selectDefaultNodes() {
        throw new UnsupportedOperationException();
    }

    public DatabaseMetaData getDatabaseMetaData() throws SQLException {
        throw new UnsupportedOperationException();
    }

    public Includes getIncludes() {
        throw new UnsupportedOperationException();
    }

    /**
     * Lets the visitor visit this node and its descendants down to the given depth.
     */
    public void accept( ImportSettingsSelectionVisitor visitor,
                        int depth ) throws JdbcException {
        throw new UnsupportedOperationException();
    }

}
