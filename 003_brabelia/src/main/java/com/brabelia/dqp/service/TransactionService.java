package com.brabelia.dqp.service;

import com.brabelia.common.xa.MMTransactionManager;
import com.brabelia.common.xa.MMXAServer;

/**
 * The query engine's transactions: local ones through the transaction manager, XA ones through the
 * XA server.
 */
public interface TransactionService {

    /**
     * Local begin, commit and rollback go through this manager.
     */
    MMTransactionManager getTransactionManager();

    /**
     * The XA steps go through this server instead.
     */
    MMXAServer getXAServer();
}
