package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;

/**
 * A table or view: a named set of columns.
 */
public interface Table extends RelationalEntity {

    /**
     * @return the contained {@link Column}s, in their order in the source; never null
     */
    EList getColumns();
}
