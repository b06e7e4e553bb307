package com.brabelia.metamodels.relational.util;

import com.brabelia.modeler.core.types.DatatypeManager;

/**
 * Maps the types of a JDBC source to the datatypes of a relational model, which it finds through a
 * {@link DatatypeManager}.
 */
public class RelationalTypeMappingImpl {

    private final DatatypeManager datatypeManager;

    /**
     * @param datatypeManager the manager of the datatypes that the source's types map to
     */
    public RelationalTypeMappingImpl( final DatatypeManager datatypeManager ) {
        this.datatypeManager = datatypeManager;
    }
}
