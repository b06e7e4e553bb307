package com.brabelia.metamodels.db.model.statement;

import java.sql.Connection;
import java.util.List;

/**
 * Inserts for a statement processor to run on a connection: each an Object[] {sql, values,
 * types}.
 */
class StatementBatch {

    /**
     * Owned by the target that made the batch; running the batch neither commits nor returns it.
     */
    final Connection connection;
    final List statements;

    StatementBatch(Connection connection, List statements) {
        this.connection = connection;
        this.statements = statements;
    }
}
