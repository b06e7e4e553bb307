package com.brabelia.common.xa;

import java.rmi.RemoteException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The XA resource of the query engine as a server: the XAResource calls, each of which may also fail
 * to reach the server (RemoteException).
 */
public interface MMXAServer {

    void start(Xid xid, int flags) throws XAException, RemoteException;

    void end(Xid xid, int flags) throws XAException, RemoteException;

    /**
     * Returns XAResource.XA_OK or XA_RDONLY; a read-only branch needs no commit.
     */
    int prepare(Xid xid) throws XAException, RemoteException;

    void commit(Xid xid, boolean onePhase) throws XAException, RemoteException;

    void rollback(Xid xid) throws XAException, RemoteException;

    void forget(Xid xid) throws XAException, RemoteException;

    /**
     * flag holds XAResource TMSTARTRSCAN, TMENDRSCAN or TMNOFLAGS.
     */
    Xid[] recover(int flag) throws XAException, RemoteException;

    /**
     * The timeout is in seconds.
     */
    void setTransactionTimeout(int seconds) throws XAException, RemoteException;
}
