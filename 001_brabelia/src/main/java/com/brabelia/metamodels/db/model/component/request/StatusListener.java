package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.Message;

import org.eclipse.core.runtime.Status;

/**
 * Hears of the processing of a shredder request.
 */
public interface StatusListener {

    /**
     * The request's state changed; a StateChangeEvent's code is the new state.
     */
    void requestProcessingEvent(Status status, Message message);

    /**
     * Paired with statementProcessed: one notice when a statement is added, one when it has been
     * processed.
     */
    void statementAdded(Message message);

    void statementProcessed(Message message);
}
