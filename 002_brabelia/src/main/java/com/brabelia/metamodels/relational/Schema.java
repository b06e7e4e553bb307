package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;

/**
 * A schema of a source database, holding its tables.
 */
public interface Schema extends RelationalEntity {

    /**
     * @return the contained {@link Table}s; never null
     */
    EList getTables();
}
