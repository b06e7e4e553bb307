/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the
 * transaction service of one client connection, whose local and XA transactions run on the H2
 * connection that serves the connection's VDB.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.common.xa.MMTransactionManager;
import com.brabelia.common.xa.MMUserTransactionServer;
import com.brabelia.common.xa.MMXAServer;
import com.brabelia.dqp.service.TransactionService;

import java.sql.Connection;

import javax.transaction.xa.XAResource;

/**
 * Local transactions on the connection, XA transactions through the XAResource of the same H2
 * connection.
 */
public class EmbeddedTransactionService implements TransactionService, MMTransactionManager {

    private final MMUserTransactionServer userTransactionServer;
    private final MMXAServer xaServer;

    /**
     * @param connection the connection the client's commands run on
     * @param xaResource the XAResource of the H2 XAConnection that handed out the connection
     */
    public EmbeddedTransactionService(Connection connection, XAResource xaResource) {
        this.userTransactionServer = new LocalTransactionServer(connection);
        this.xaServer = new H2XAServer(xaResource, connection);
    }

    public MMTransactionManager getTransactionManager() {
        return this;
    }

    public MMXAServer getXAServer() {
        return xaServer;
    }

    public MMUserTransactionServer getUserTransactionService() {
        return userTransactionServer;
    }
}
