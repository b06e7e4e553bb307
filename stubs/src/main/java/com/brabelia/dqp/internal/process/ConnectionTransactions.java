/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: how the
 * engine hands the transaction calls of one client connection to its TransactionProcessor (in the
 * processor's package, as the engine's request handling is).
 */
package com.brabelia.dqp.internal.process;

import com.brabelia.dqp.message.TransactionMessage;
import com.brabelia.dqp.service.MetadataService;
import com.brabelia.dqp.service.TrackingService;
import com.brabelia.dqp.service.TransactionService;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Sends a TransactionMessage for each local transaction call of the connection and for each call
 * on its XAResource, and turns the reply into the call's result or exception.
 */
public class ConnectionTransactions implements XAResource {

    final TransactionProcessor processor;
    private final String connectionID;
    private final String userName;
    private final String vdbName;
    private final String vdbVersion;
    private int timeout;

    /**
     * @param transactionsAllowed what the licence allows
     */
    public ConnectionTransactions(TransactionService transactionService, MetadataService metadataService, TrackingService trackingService,
                                  boolean transactionsAllowed, String connectionID, String userName, String vdbName, String vdbVersion) {
        this.processor = new TransactionProcessor(transactionService, metadataService, trackingService, transactionsAllowed);
        this.connectionID = connectionID;
        this.userName = userName;
        this.vdbName = vdbName;
        this.vdbVersion = vdbVersion;
    }

    /**
     * Begins, commits or rolls back the local transaction of the calling thread.
     * @param requestType TransactionMessage.LOCAL_BEGIN, LOCAL_COMMIT or LOCAL_ROLLBACK
     */
    public void local(int requestType) throws SQLException {
        TransactionMessage msg = message(requestType);
        msg.setThreadIdentifier(String.valueOf(Thread.currentThread().getId()));
        try {
            processor.proccessTransactionMessage(msg);
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
        if (msg.getException() != null) {
            throw new SQLException(msg.getException().getMessage(), msg.getException());
        }
    }

    private TransactionMessage message(int requestType) {
        TransactionMessage msg = new TransactionMessage(requestType);
        msg.setConnection(connectionID, userName, vdbName, vdbVersion);
        return msg;
    }

    private TransactionMessage xa(int requestType, Xid xid, int parameter) throws XAException {
        TransactionMessage msg = message(requestType);
        msg.setXid(xid);
        msg.setParameter(parameter);
        msg.setTxnTimeout(timeout);
        try {
            processor.proccessTransactionMessage(msg);
        } catch (XAException e) {
            throw e;
        } catch (Exception e) {
            XAException xe = new XAException(e.getMessage());
            xe.errorCode = XAException.XAER_RMERR;
            xe.initCause(e);
            throw xe;
        }
        return msg;
    }

    public void start(Xid xid, int flags) throws XAException {
        xa(TransactionMessage.XA_START, xid, flags);
    }

    public void end(Xid xid, int flags) throws XAException {
        xa(TransactionMessage.XA_END, xid, flags);
    }

    public int prepare(Xid xid) throws XAException {
        return xa(TransactionMessage.XA_PREPARE, xid, 0).getParameter();
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        xa(TransactionMessage.XA_COMMIT, xid, onePhase ? 1 : 0);
    }

    public void rollback(Xid xid) throws XAException {
        xa(TransactionMessage.XA_ROLLBACK, xid, 0);
    }

    public void forget(Xid xid) throws XAException {
        xa(TransactionMessage.XA_FORGET, xid, 0);
    }

    public Xid[] recover(int flag) throws XAException {
        return xa(TransactionMessage.XA_RECOVER, null, flag).getRecoveredXids();
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        timeout = seconds;
        xa(TransactionMessage.XA_SET_TIMEOUT, null, 0);
        return true;
    }

    public int getTransactionTimeout() {
        return timeout;
    }

    public boolean isSameRM(XAResource other) {
        return other == this;
    }
}
