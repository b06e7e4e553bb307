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

    /**
     * @return false if the table's rows can only be read, as those of a view
     */
    boolean isSupportsUpdate();

    /**
     * False marks the table's rows as read only, as a view's are.
     */
    void setSupportsUpdate( boolean supportsUpdate );

    /**
     * @return the query that defines a virtual table's rows, or null for a table of a source
     */
    String getSelectSql();

    /**
     * Null makes it a table of a source again, as getSelectSql reads it.
     */
    void setSelectSql( String selectSql );
}
