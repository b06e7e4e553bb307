package com.brabelia.common.xa;

/**
 * The transaction manager of the query engine.
 */
public interface MMTransactionManager {

    /**
     * Returns the server of the local (user) transactions.
     */
    MMUserTransactionServer getUserTransactionService();
}
