package com.brabelia.metamodels.db.model.statement;

import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;

import java.util.List;

/**
 * Takes the inserts that the shredding of a model makes and writes them to the repository.
 */
public interface StatementTarget {

    /**
     * Adds an insert: its SQL, the values of its parameters and their java.sql.Types.
     */
    void put(String sql, List values, int[] sqlTypes, MetabaseRepositoryShredderComponentRequest request);

    /**
     * Writes the inserts added so far.
     */
    void flush();
}
