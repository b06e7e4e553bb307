/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: local
 * transactions on one java.sql.Connection, one at a time.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.common.xa.MMUserTransactionServer;
import com.brabelia.common.xa.XATransactionException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.Status;

/**
 * Begin turns the connection's auto-commit off; commit and rollback end the transaction on the
 * connection and turn it back on.
 */
public class LocalTransactionServer implements MMUserTransactionServer {

    private static final AtomicLong IDS = new AtomicLong();

    private final Connection connection;
    private String current;
    private long deadline;
    private boolean rollbackOnly;

    public LocalTransactionServer(Connection connection) {
        this.connection = connection;
    }

    public synchronized String begin(int timeout) throws XATransactionException {
        if (current != null) {
            throw new XATransactionException("Transaction " + current + " is still active on the connection"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new XATransactionException(e, e.getMessage());
        }
        current = "local-" + IDS.incrementAndGet(); //$NON-NLS-1$
        deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
        rollbackOnly = false;
        return current;
    }

    public synchronized void commit(String txnID) throws XATransactionException {
        check(txnID);
        boolean timedOut = System.currentTimeMillis() > deadline;
        finish(!rollbackOnly && !timedOut);
        if (rollbackOnly || timedOut) {
            throw new XATransactionException("Transaction " + txnID + " was rolled back: " + (timedOut ? "it timed out" : "it was marked rollback-only")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    public synchronized void rollback(String txnID) throws XATransactionException {
        check(txnID);
        finish(false);
    }

    public synchronized void setRollbackOnly(String txnID) throws XATransactionException {
        check(txnID);
        rollbackOnly = true;
    }

    public synchronized int getStatus(String txnID) {
        if (!txnID.equals(current)) {
            return Status.STATUS_NO_TRANSACTION;
        }
        return rollbackOnly || System.currentTimeMillis() > deadline ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
    }

    private void check(String txnID) throws XATransactionException {
        if (!txnID.equals(current)) {
            throw new XATransactionException("No active transaction " + txnID); //$NON-NLS-1$
        }
    }

    private void finish(boolean commit) throws XATransactionException {
        current = null;
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new XATransactionException(e, e.getMessage());
        }
    }
}
