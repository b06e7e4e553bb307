package com.brabelia.modeler.jdbc.metadata.impl;

import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.metadata.JdbcNode;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A node of a source database's metadata: the database, a catalog, a schema or a table. Children
 * are read through the {@link JdbcDatabaseImpl database} when first asked for.
 */
public class JdbcNodeImpl implements JdbcNode {

    public static final int DATABASE = 0;
    public static final int CATALOG = 1;
    public static final int SCHEMA = 2;
    public static final int TABLE = 3;

    /** Visit only the node, its children too, or all its descendants. */
    public static final int DEPTH_ZERO = 0;
    public static final int DEPTH_ONE = 1;
    public static final int DEPTH_INFINITE = 2;

    private final int kind;
    private final String name;
    private final JdbcNodeImpl parent;
    private final String tableType;
    private IPath path;
    /**
     * Null until first read. An exception while reading leaves it null, so the next call reads
     * again.
     */
    private JdbcNode[] children;

    JdbcNodeImpl( int kind,
                  String name,
                  JdbcNodeImpl parent,
                  String tableType ) {
        this.kind = kind;
        this.name = name;
        this.parent = parent;
        this.tableType = tableType;
    }

    /**
     * @return {@link #DATABASE}, {@link #CATALOG}, {@link #SCHEMA} or {@link #TABLE}
     */
    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public JdbcNodeImpl getParent() {
        return parent;
    }

    /**
     * @return the table type the driver reports, for a table; else null
     */
    public String getTableType() {
        return tableType;
    }

    public JdbcDatabaseImpl getDatabase() {
        // Walks up to the root, which returns itself; the parent chain must end at a
        // JdbcDatabaseImpl.
        return parent.getDatabase();
    }

    public IPath getPath() {
        if (path == null) {
            // Computed once, e.g. "/" for the database and "/CAT/SCH/T" for a table below a
            // catalog and a schema.
            path = (parent == null ? Path.ROOT : parent.getPath().append(name));
        }
        return path;
    }

    /**
     * @return the name of the catalog this node is in or is, or null
     */
    public String getCatalogName() {
        return getAncestorName(CATALOG);
    }

    /**
     * @return the name of the schema this node is in or is, or null
     */
    public String getSchemaName() {
        return getAncestorName(SCHEMA);
    }

    private String getAncestorName( int ancestorKind ) {
        // Starts at this node, so a catalog reports its own name as the catalog name.
        for (JdbcNodeImpl n = this; n != null; n = n.parent) {
            if (n.kind == ancestorKind) {
                return n.name;
            }
        }
        return null;
    }

    public JdbcNode[] getChildren() throws JdbcException {
        if (children == null) {
            // Tables have no children and never query the database.
            children = (kind == TABLE ? new JdbcNode[0] : getDatabase().readChildren(this));
        }
        return children;
    }

    /**
     * Selects or unselects this node and, unless they are set otherwise, its descendants.
     */
    public void setSelected( boolean selected ) {
        // The state is held by the database's selections under the path, so a node read again with
        // the same path keeps it.
        getDatabase().getSelections().setSelected(getPath(), selected);
    }

    public boolean isSelected() {
        return getDatabase().getSelections().isSelected(this);
    }

    /**
     * @return true if this node or a node below it is selected
     */
    public boolean containsSelection() {
        return getDatabase().getSelections().containsSelection(this);
    }

    /**
     * Lets the visitor visit this node and, while it asks for them, its descendants.
     * @param depth {@link #DEPTH_ZERO}, {@link #DEPTH_ONE} or {@link #DEPTH_INFINITE}
     */
    public void accept( ImportSettingsSelectionVisitor visitor,
                        int depth ) throws JdbcException {
        // A false from the visitor stops the descent, even at a greater depth.
        if (!visitor.visit(this) || depth == DEPTH_ZERO) {
            return;
        }
        JdbcNode[] nodes = getChildren();
        // DEPTH_ONE visits the children at DEPTH_ZERO; DEPTH_INFINITE is passed on unchanged.
        for (int i = 0; i < nodes.length; ++i) {
            ((JdbcNodeImpl)nodes[i]).accept(visitor, depth == DEPTH_ONE ? DEPTH_ZERO : depth);
        }
    }

    public String toString() {
        return getPath().toString();
    }

}
