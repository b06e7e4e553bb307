package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.metamodels.db.model.component.ShredderRequestKey;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import org.eclipse.core.runtime.IStatus;

/**
 * A request as the shredder component processes it: the client's request with its queue key,
 * transaction, state and the statuses gathered on the way. States: 2 running, 4 done, 5 failed,
 * 6 to be retried; each change is told to the status listeners.
 */
public interface MetabaseRepositoryShredderComponentRequest extends IndexingServiceModelActionRequest {

    /**
     * Null when the request could not be queued.
     */
    ShredderRequestKey getShredderRequestKey();

    void setClientRequestID(Object id);

    Object getClientRequestID();

    void setClientConnection(ClientConnection connection);

    ClientConnection getClientConnection();

    void addStatusListener(StatusListener listener);

    /**
     * Records the error only; the transaction state is not changed by this call.
     */
    void addErrorStatus(String message, Throwable t);

    void addWarningStatus(String message, Throwable t);

    void addInfoStatus(String message, Throwable t);

    /**
     * @return the statuses added so far; its severity is the worst of them
     */
    IStatus getStatus();

    void setTransactionID(long id);

    long getTransactionID();

    /**
     * Every listener is told of each call, even one that sets the current state again.
     */
    void setTransactionState(int state);

    int getTransactionState();

    /**
     * @return true once the request is done or has failed
     */
    boolean isCompleted();

    void setTimeCompleted(long time);
}
