package com.brabelia.modeler.jdbc.metadata;

import com.brabelia.modeler.jdbc.JdbcException;

import org.eclipse.core.runtime.IPath;

/**
 * One object of a source database's metadata (the database, a catalog, a schema, a table, ...),
 * with its children, that may be selected for import.
 */
public interface JdbcNode {

    /**
     * @return the path of this node from the database node, e.g. "/CATALOG/SCHEMA/TABLE"
     */
    IPath getPath();

    /**
     * @return the child nodes; never null
     */
    JdbcNode[] getChildren() throws JdbcException;

    /**
     * Sets the state of this node's path; descendants without a state of their own follow it.
     */
    void setSelected( boolean selected );

}
