/*
 * STAND-IN. This is not the platform's sign-in (session) service, which can't be had here. It lets
 * anyone sign in, keeps the sessions in memory and answers from them; it checks no credentials and
 * is reached only through SessionServiceImpl_Skel.
 */
package com.brabelia.platform.security.session.service;

import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.brabelia.common.comm.ServerListenerRegistry;
import com.brabelia.common.config.api.DeployedComponentID;
import com.brabelia.common.queue.WorkerPoolStats;
import com.brabelia.platform.security.api.BrabeLiaPrincipal;
import com.brabelia.platform.security.api.BrabeLiaSessionID;
import com.brabelia.platform.security.api.BrabeLiaSessionInfo;
import com.brabelia.platform.security.api.Credentials;
import com.brabelia.platform.security.api.SessionToken;
import com.brabelia.platform.service.api.ServiceBusInterface;
import com.brabelia.platform.service.api.ServiceID;
import com.brabelia.platform.vm.controller.VMControllerID;

/**
 * Stand-in for the session service: sessions kept in memory, no sign-in check.
 */
public class SessionServiceImpl implements Remote {

    /** State of a session in use. */
    public static final int SESSION_ACTIVE = 1;

    /** States of the service. */
    public static final int STATE_NOT_INITIALIZED = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSED = 2;

    private final Map sessions = new LinkedHashMap();
    private final Date startTime = new Date();
    private final VMControllerID vmID = new VMControllerID(ProcessHandle.current().pid(), getHostname());
    private long nextID = 1;
    private long lastSessionTime;
    private int state = STATE_NOT_INITIALIZED;
    private Date stateChangeTime = startTime;
    private ServiceID id;
    private Properties properties = new Properties();

    public synchronized void init(ServiceID id, DeployedComponentID deployedComponentID, Properties props,
                                  ServiceBusInterface bus, ServerListenerRegistry listenerRegistry) {
        this.id = id;
        if (props != null) {
            properties.putAll(props);
        }
        setState(STATE_OPEN);
    }

    private void setState(int newState) {
        state = newState;
        stateChangeTime = new Date();
    }

    public synchronized void checkState() throws RemoteException {
        if (state != STATE_OPEN) {
            throw new RemoteException("Session service is not open, state " + state); //$NON-NLS-1$
        }
    }

    public synchronized void die() {
        sessions.clear();
        setState(STATE_CLOSED);
    }

    public void dieNow() {
        die();
    }

    public synchronized boolean isAlive() {
        return state == STATE_OPEN;
    }

    public synchronized int getCurrentState() {
        return state;
    }

    public Date getStartTime() {
        return startTime;
    }

    public synchronized Date getStateChangeTime() {
        return stateChangeTime;
    }

    public synchronized ServiceID getID() {
        return id;
    }

    public VMControllerID getVMID() {
        return vmID;
    }

    public String getServiceType() {
        return "SessionService"; //$NON-NLS-1$
    }

    public String getHost() {
        return getInetAddress().getHostAddress();
    }

    public String getHostname() {
        return getInetAddress().getHostName();
    }

    public InetAddress getInetAddress() {
        return InetAddress.getLoopbackAddress();
    }

    /**
     * @return 0: the stand-in listens on no port
     */
    public int getPort() {
        return 0;
    }

    public synchronized Properties getProperties() {
        return properties;
    }

    public synchronized void reinitializeSessionCleanup(Properties props) {
        properties.putAll(props);
    }

    /**
     * @return no statistics: the stand-in has no worker queues
     */
    public Collection getQueueStatistics() {
        return Collections.EMPTY_LIST;
    }

    /**
     * @return null: the stand-in has no worker queues
     */
    public WorkerPoolStats getQueueStatistics(String name) {
        return null;
    }

    /**
     * Signs a user in; productInfo holds the VDB name and version signed in to, or is null.
     */
    public synchronized BrabeLiaSessionInfo createSession(String userName, Credentials credentials, Serializable trustedToken,
                                                          String applicationName, String productName, String[] productInfo) {
        lastSessionTime = System.currentTimeMillis();
        BrabeLiaSessionID sessionID = new BrabeLiaSessionID(nextID++, userName);
        BrabeLiaSessionInfo info = new BrabeLiaSessionInfo(sessionID, userName, productName, productInfo,
                                                           SESSION_ACTIVE);
        sessions.put(sessionID, info);
        return info;
    }

    private BrabeLiaSessionInfo getSession(BrabeLiaSessionID sessionID) throws RemoteException {
        BrabeLiaSessionInfo info = (BrabeLiaSessionInfo)sessions.get(sessionID);
        if (info == null) {
            throw new RemoteException("Invalid session " + sessionID); //$NON-NLS-1$
        }
        return info;
    }

    public synchronized void closeSession(BrabeLiaSessionID sessionID) throws RemoteException {
        getSession(sessionID);
        sessions.remove(sessionID);
    }

    public synchronized boolean isSessionValid(BrabeLiaSessionID sessionID) {
        return sessions.containsKey(sessionID);
    }

    public synchronized SessionToken validateSession(BrabeLiaSessionID sessionID) throws RemoteException {
        return new SessionToken(getSession(sessionID).getSessionID());
    }

    public synchronized BrabeLiaPrincipal getPrincipal(BrabeLiaSessionID sessionID) throws RemoteException {
        return new BrabeLiaPrincipal(getSession(sessionID).getUserName());
    }

    public synchronized void pingServer(BrabeLiaSessionID sessionID) throws RemoteException {
        getSession(sessionID);
    }

    public synchronized void updateSession(BrabeLiaSessionID sessionID, int sessionState) throws RemoteException {
        getSession(sessionID).setState(sessionState);
    }

    public synchronized boolean terminateSession(BrabeLiaSessionID sessionID, BrabeLiaSessionID adminSessionID) {
        return sessions.remove(sessionID) != null;
    }

    /**
     * @return true when every session given was there to end
     */
    public synchronized boolean terminateSessions(Collection sessionIDs, BrabeLiaSessionID adminSessionID) {
        boolean all = true;
        for (Iterator i = sessionIDs.iterator(); i.hasNext();) {
            all &= sessions.remove(i.next()) != null;
        }
        return all;
    }

    public boolean removeSessions(Collection sessionIDs, BrabeLiaSessionID adminSessionID) {
        return terminateSessions(sessionIDs, adminSessionID);
    }

    public synchronized String getLastSessionTime() {
        return lastSessionTime == 0 ? null : new Date(lastSessionTime).toString();
    }

    public synchronized Collection getAllSessions() {
        return new ArrayList(sessions.values());
    }

    public synchronized Collection getActiveSessions() {
        Collection result = new ArrayList();
        for (Iterator i = sessions.values().iterator(); i.hasNext();) {
            BrabeLiaSessionInfo info = (BrabeLiaSessionInfo)i.next();
            if (info.getState() == SESSION_ACTIVE) {
                result.add(info);
            }
        }
        return result;
    }

    public synchronized int getAllSessionsCount() {
        return sessions.size();
    }

    public int getActiveSessionsCount() {
        return getActiveSessions().size();
    }

    private int countForProduct(Collection infos, String productName) {
        int count = 0;
        for (Iterator i = infos.iterator(); i.hasNext();) {
            if (productName.equals(((BrabeLiaSessionInfo)i.next()).getProductName())) {
                count++;
            }
        }
        return count;
    }

    public int getActiveConnectionsCountForProduct(String productName) {
        return countForProduct(getActiveSessions(), productName);
    }

    public int getAllConnectionsCountForProduct(String productName) {
        return countForProduct(getAllSessions(), productName);
    }

    public synchronized Collection getSessionsLoggedInToVDB(String vdbName, String vdbVersion) {
        Collection result = new ArrayList();
        String[] vdb = new String[] {vdbName, vdbVersion};
        for (Iterator i = sessions.values().iterator(); i.hasNext();) {
            BrabeLiaSessionInfo info = (BrabeLiaSessionInfo)i.next();
            if (Arrays.equals(vdb, info.getProductInfo())) {
                result.add(info);
            }
        }
        return result;
    }
}
