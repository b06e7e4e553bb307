package com.brabelia.metamodels.relational;

/**
 * A view of a source database.
 */
public interface View extends Table {
}
