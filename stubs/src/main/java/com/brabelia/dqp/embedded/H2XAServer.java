/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the XA
 * server of one client connection, over H2's own XAResource. H2 has no transaction timeout, so this
 * server keeps it; a closed connection is a server that can't be reached.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.common.xa.MMXAServer;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Hands each call to H2's XAResource after checking that the branch is one this server works on
 * (started here, or prepared and in doubt), which H2 does not check.
 */
public class H2XAServer implements MMXAServer {

    private final XAResource resource;
    private final Connection connection;
    private int timeout;
    private Xid current;
    private long deadline;

    public H2XAServer(XAResource resource, Connection connection) {
        this.resource = resource;
        this.connection = connection;
    }

    public synchronized void start(Xid xid, int flags) throws XAException, RemoteException {
        reach();
        if (flags != XAResource.TMNOFLAGS) {
            check(xid, false);
        }
        resource.start(xid, flags);
        if (flags == XAResource.TMNOFLAGS) {
            current = xid;
            deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
        }
    }

    public synchronized void end(Xid xid, int flags) throws XAException, RemoteException {
        reach();
        check(xid, false);
        resource.end(xid, flags);
    }

    public synchronized int prepare(Xid xid) throws XAException, RemoteException {
        reach();
        check(xid, false);
        checkTimeout(xid);
        return resource.prepare(xid);
    }

    public synchronized void commit(Xid xid, boolean onePhase) throws XAException, RemoteException {
        reach();
        check(xid, !onePhase);
        if (onePhase) {
            checkTimeout(xid);
        }
        resource.commit(xid, onePhase);
        finished(xid);
    }

    public synchronized void rollback(Xid xid) throws XAException, RemoteException {
        reach();
        check(xid, true);
        resource.rollback(xid);
        finished(xid);
    }

    public synchronized void forget(Xid xid) throws XAException, RemoteException {
        reach();
        check(xid, true);
        resource.forget(xid);
    }

    public synchronized Xid[] recover(int flag) throws XAException, RemoteException {
        reach();
        return resource.recover(flag);
    }

    public synchronized void setTransactionTimeout(int seconds) throws XAException, RemoteException {
        reach();
        timeout = seconds;
    }

    private void reach() throws RemoteException {
        try {
            if (connection.isClosed()) {
                throw new RemoteException("The XA server's connection is closed"); //$NON-NLS-1$
            }
        } catch (SQLException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    /**
     * @param inDoubtToo whether a prepared branch that this server did not start will do
     * @throws XAException XAER_NOTA when the branch is not one this server can work on
     */
    private void check(Xid xid, boolean inDoubtToo) throws XAException {
        if (same(current, xid)) {
            return;
        }
        Xid[] inDoubt = inDoubtToo ? resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN) : new Xid[0];
        for (int i = 0; i < inDoubt.length; i++) {
            if (same(inDoubt[i], xid)) {
                return;
            }
        }
        throw new XAException(XAException.XAER_NOTA);
    }

    /**
     * Rolls the current branch back once its timeout has passed.
     */
    private void checkTimeout(Xid xid) throws XAException {
        if (System.currentTimeMillis() > deadline && same(current, xid)) {
            resource.rollback(xid);
            finished(xid);
            throw new XAException(XAException.XA_RBTIMEOUT);
        }
    }

    private void finished(Xid xid) {
        if (same(current, xid)) {
            current = null;
        }
    }

    private static boolean same(Xid a, Xid b) {
        return a != null && b != null && a.getFormatId() == b.getFormatId()
            && Arrays.equals(a.getGlobalTransactionId(), b.getGlobalTransactionId())
            && Arrays.equals(a.getBranchQualifier(), b.getBranchQualifier());
    }
}
