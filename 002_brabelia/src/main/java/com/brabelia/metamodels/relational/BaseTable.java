package com.brabelia.metamodels.relational;

import org.eclipse.emf.common.util.EList;

/**
 * A table that holds data, with its keys and indexes.
 */
public interface BaseTable extends Table {

    PrimaryKey getPrimaryKey();

    void setPrimaryKey( PrimaryKey primaryKey );

    /**
     * @return the contained {@link ForeignKey}s; never null
     */
    EList getForeignKeys();

    /**
     * @return the contained {@link Index}es; never null
     */
    EList getIndexes();
}
