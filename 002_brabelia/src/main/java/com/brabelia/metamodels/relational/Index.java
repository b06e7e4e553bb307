package com.brabelia.metamodels.relational;

/**
 * An index of a {@link BaseTable}.
 */
public interface Index extends ColumnSetKey {

    /**
     * Reads false until set, the default given in the metamodel.
     */
    boolean isUnique();

    void setUnique( boolean unique );
}
