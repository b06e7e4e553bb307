package com.brabelia.metamodels.relational;

/**
 * A foreign key of a {@link BaseTable}, referring to the primary key of another table.
 */
public interface ForeignKey extends ColumnSetKey {

    /**
     * @return the referenced key, or null if its table is not in the model
     */
    PrimaryKey getUniqueKey();

    /**
     * Does not move the key; it stays contained by its own table.
     */
    void setUniqueKey( PrimaryKey uniqueKey );
}
