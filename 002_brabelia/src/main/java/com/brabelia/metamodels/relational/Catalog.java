package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;

/**
 * A catalog of a source database, holding its schemas and the tables outside any schema.
 */
public interface Catalog extends RelationalEntity {

    /**
     * @return the contained {@link Schema}s; never null
     */
    EList getSchemas();

    /**
     * @return the contained {@link Table}s; never null
     */
    EList getTables();
}
