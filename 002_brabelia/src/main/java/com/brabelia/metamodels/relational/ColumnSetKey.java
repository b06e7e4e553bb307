package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;

/**
 * A key or index over some columns of its table.
 */
public interface ColumnSetKey extends RelationalEntity {

    /**
     * @return the {@link Column}s (not contained), in key order; never null
     */
    EList getColumns();
}
