package com.brabelia.modeler.jdbc.metadata.impl;

import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.metadata.Includes;
import com.brabelia.modeler.jdbc.metadata.JdbcNode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The root node of a source database's metadata, read through a connection. Its children are the
 * catalogs the driver reports; without catalogs, the schemas; without either, the tables. A
 * catalog holds its schemas, or else its tables; a schema holds its tables.
 */
public class JdbcDatabaseImpl extends JdbcNodeImpl {

    /**
     * Nothing in this class closes the connection; the caller owns it.
     */
    private final Connection connection;
    private final JdbcNodeSelections selections;
    private final Includes includes = new IncludesImpl();
    /**
     * Read from the connection on first use and reused afterward.
     */
    private DatabaseMetaData metadata;

    /**
     * @param connection the connection to the source database
     * @param name the name of the node, or null
     * @param selections the selection state of the nodes
     */
    public JdbcDatabaseImpl( Connection connection,
                             String name,
                             JdbcNodeSelections selections ) {
        // With no parent, this node's path is the root "/".
        super(DATABASE, name, null, null);
        this.connection = connection;
        this.selections = selections;
    }

    /**
     * Ends the parent walk of JdbcNodeImpl.getDatabase.
     */
    public JdbcDatabaseImpl getDatabase() {
        return this;
    }

    JdbcNodeSelections getSelections() {
        return selections;
    }

    /**
     * Selects the nodes the database imports when no paths are given: the connection's current
     * catalog and schema, as far as the database has them, or else the whole database.
     */
    public IStatus selectDefaultNodes() {
        try {
            // Each step falls back to the node it started from, so the deepest match is selected.
            // For example, a matching catalog with no matching schema selects the catalog; no
            // catalog and no schema selects the whole database.
            JdbcNodeImpl node = this;
            node = findChild(node, CATALOG, connection.getCatalog());
            // Runs after the catalog step, so the schema is looked for among the catalog's
            // children, or among the database's when no catalog matched.
            node = findChild(node, SCHEMA, currentSchema());
            node.setSelected(true);
            return Status.OK_STATUS;
        } catch (Exception e) {
            // Any failure, including reading children, comes back as an error status rather than
            // an exception.
            return new Status(IStatus.ERROR, ModelerCore.PLUGIN_ID, 0, e.getMessage(), e);
        }
    }

    private String currentSchema() {
        try {
            return connection.getSchema();
        } catch (Throwable e) {
            // drivers before JDBC 4.1 do not tell the current schema
            return null;
        }
    }

    /**
     * @return the child of that kind and name (ignoring case), or the node itself if it has none
     */
    private JdbcNodeImpl findChild( JdbcNodeImpl node,
                                    int kind,
                                    String name ) throws JdbcException {
        JdbcNode[] nodes = node.getChildren();
        // A null name skips the loop and returns the node itself.
        for (int i = 0; name != null && i < nodes.length; ++i) {
            JdbcNodeImpl child = (JdbcNodeImpl)nodes[i];
            if (child.getKind() == kind && name.equalsIgnoreCase(child.getName())) {
                return child;
            }
        }
        return node;
    }

    public DatabaseMetaData getDatabaseMetaData() throws SQLException {
        if (metadata == null) {
            metadata = connection.getMetaData();
        }
        return metadata;
    }

    public Includes getIncludes() {
        return includes;
    }

    /**
     * Reads the children of a node of this database.
     */
    JdbcNode[] readChildren( JdbcNodeImpl node ) throws JdbcException {
        List result = new ArrayList();
        try {
            DatabaseMetaData md = getDatabaseMetaData();
            int kind = node.getKind();
            if (kind == DATABASE) {
                readNames(md.getCatalogs(), null, CATALOG, node, result);
            }
            // Reads as (DATABASE and no catalogs) or CATALOG: schemas are read for a catalog and
            // for a database without catalogs.
            if (kind == DATABASE && result.isEmpty() || kind == CATALOG) {
                readNames(md.getSchemas(), node.getCatalogName(), SCHEMA, node, result);
            }
            // Tables are read only when no catalogs or schemas were found, so a schema node, or a
            // catalog without schemas, lists its tables.
            if (result.isEmpty()) {
                readTables(md, node, result);
            }
        } catch (SQLException e) {
            throw new JdbcException(new Status(IStatus.ERROR, ModelerCore.PLUGIN_ID, 0,
                                               ModelerCore.Util.getString("JdbcDatabaseImpl.cannotRead", node.getPath(), e.getMessage()), e)); //$NON-NLS-1$
        }
        return (JdbcNode[])result.toArray(new JdbcNode[result.size()]);
    }

    /**
     * Adds a node for each name in the first column whose catalog (the second column, where given)
     * is the catalog.
     */
    private void readNames( ResultSet rs,
                            String catalog,
                            int kind,
                            JdbcNodeImpl parent,
                            List result ) throws SQLException {
        try {
            while (rs.next()) {
                // Catalog rows are read without a catalog filter; schema rows are kept when their
                // catalog column matches or is null.
                String catalogOfRow = (catalog == null ? null : rs.getString(2));
                // Matched exactly, with case, unlike findChild.
                if (catalogOfRow == null || catalogOfRow.equals(catalog)) {
                    result.add(new JdbcNodeImpl(kind, rs.getString(1), parent, null));
                }
            }
        } finally {
            rs.close();
        }
    }

    private void readTables( DatabaseMetaData md,
                             JdbcNodeImpl parent,
                             List result ) throws SQLException {
        String schema = parent.getSchemaName();
        // "%" matches every table name; null types read every type.
        ResultSet rs = md.getTables(parent.getCatalogName(), schema, "%", includes.getIncludedTableTypes()); //$NON-NLS-1$
        try {
            while (rs.next()) {
                // the schema argument is a pattern, in which '_' matches any character
                if (schema == null || schema.equals(rs.getString(2))) {
                    // Columns 3 and 4 are the table name and table type.
                    result.add(new JdbcNodeImpl(TABLE, rs.getString(3), parent, rs.getString(4)));
                }
            }
        } finally {
            rs.close();
        }
    }

}
