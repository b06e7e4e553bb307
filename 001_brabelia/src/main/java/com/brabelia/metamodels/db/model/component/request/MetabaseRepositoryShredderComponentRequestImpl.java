/*
 * Wraps a client's IndexingServiceModelActionRequest and passes the model getters through to it.
 * It adds the shredder's own queue key, client connection, transaction ID, state and gathered
 * statuses. Status additions, listener registration and state reads are synchronized on the
 * instance. setTransactionState stores the new state under that lock, then notifies a copy of the
 * listener list outside it. This lets a listener call back into the request without blocking on
 * the lock.
 */
package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.ShredderRequestKey;
import com.brabelia.metamodels.db.model.processing.status.StateChangeEvent;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * The shredder's request around a client's request. The listeners hear of each state change, the
 * one added last first: what a command added (such as its statement target) settles before the
 * component that answers the client hears of it.
 */
public class MetabaseRepositoryShredderComponentRequestImpl implements MetabaseRepositoryShredderComponentRequest {

    private static final long serialVersionUID = 1L;

    private final IndexingServiceModelActionRequest request;
    private final ShredderRequestKey key;
    /**
     * Each added status becomes a child here. The reported severity is the worst child's, and it
     * stays OK while there are none.
     */
    private final MultiStatus status = new MultiStatus(DBModelPlugin.PLUGIN_ID, 0, "", null); //$NON-NLS-1$
    /**
     * Transient, so the listeners and connection are left out when the request is serialized.
     */
    private transient List listeners = new ArrayList();
    private transient ClientConnection connection;
    private Object clientRequestID;
    private long transactionID;
    private int state;
    private long timeCompleted;

    /**
     * @param key the request's queue key; null when the request could not be queued
     */
    public MetabaseRepositoryShredderComponentRequestImpl(IndexingServiceModelActionRequest request, ShredderRequestKey key) {
        this.request = request;
        this.key = key;
    }

    public Object getModelID() {
        return request.getModelID();
    }

    public String getModelName() {
        return request.getModelName();
    }

    public String getModelRepositoryPath() {
        return request.getModelRepositoryPath();
    }

    public String getModelVersion() {
        return request.getModelVersion();
    }

    public String getUserName() {
        return request.getUserName();
    }

    public int getCommandType() {
        return request.getCommandType();
    }

    public String getCommandTypeString() {
        return request.getCommandTypeString();
    }

    public BufferedInputStreamWrapper getModelStream() {
        return request.getModelStream();
    }

    public ShredderRequestKey getShredderRequestKey() {
        return key;
    }

    public void setClientRequestID(Object id) {
        this.clientRequestID = id;
    }

    public Object getClientRequestID() {
        return clientRequestID;
    }

    public void setClientConnection(ClientConnection connection) {
        this.connection = connection;
    }

    public ClientConnection getClientConnection() {
        return connection;
    }

    public synchronized void addStatusListener(StatusListener listener) {
        // Inserting at index 0 keeps the list newest-first, and notification walks it in that
        // order.
        listeners.add(0, listener);
    }

    public void addErrorStatus(String message, Throwable t) {
        addStatus(IStatus.ERROR, message, t);
    }

    public void addWarningStatus(String message, Throwable t) {
        addStatus(IStatus.WARNING, message, t);
    }

    public void addInfoStatus(String message, Throwable t) {
        addStatus(IStatus.INFO, message, t);
    }

    private synchronized void addStatus(int severity, String message, Throwable t) {
        // A null message becomes an empty string, so every child Status has text.
        status.add(new Status(severity, DBModelPlugin.PLUGIN_ID, 0, message == null ? "" : message, t)); //$NON-NLS-1$
    }

    public synchronized IStatus getStatus() {
        return status;
    }

    public void setTransactionID(long id) {
        this.transactionID = id;
    }

    public long getTransactionID() {
        return transactionID;
    }

    public void setTransactionState(int state) {
        List toTell;
        synchronized (this) {
            this.state = state;
            // The copy is taken under the lock so notification can run unlocked. A listener added
            // while others are being told does not disturb the iteration and misses this change.
            toTell = new ArrayList(listeners);
        }
        // All listeners receive this one event, carrying the new state and the model name.
        StateChangeEvent event = new StateChangeEvent(state, getModelName());
        for (Iterator iter = toTell.iterator(); iter.hasNext();) {
            ((StatusListener)iter.next()).requestProcessingEvent(event, this);
        }
    }

    public synchronized int getTransactionState() {
        return state;
    }

    public synchronized boolean isCompleted() {
        // Only 4 (done) and 5 (failed) count as completed. Any other state, including 2 running
        // and 6 to be retried, returns false.
        return state == 4 || state == 5;
    }

    public void setTimeCompleted(long time) {
        this.timeCompleted = time;
    }

    public String toString() {
        return getModelName() + " (" + key + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
