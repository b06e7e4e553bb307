package com.brabelia.metamodels.relational;

/**
 * The primary key of a {@link BaseTable}.
 */
public interface PrimaryKey extends ColumnSetKey {
}
