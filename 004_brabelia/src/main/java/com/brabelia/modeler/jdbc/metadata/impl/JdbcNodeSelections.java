package com.brabelia.modeler.jdbc.metadata.impl;

/**
 * The selection state of the nodes of one {@link JdbcDatabaseImpl}.
 */
public class JdbcNodeSelections {

    public JdbcNodeSelections() {
    }

}
