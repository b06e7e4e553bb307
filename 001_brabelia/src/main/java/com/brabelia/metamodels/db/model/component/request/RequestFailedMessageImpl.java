/*
 * The answer object for a failed request: the original message, a text and the error, each set
 * once in the constructor and only read afterwards.
 */
package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.Message;

/**
 * The answer to a request that could not be processed.
 */
public class RequestFailedMessageImpl implements Message {

    private static final long serialVersionUID = 1L;

    private final Message request;
    private final String message;
    private final Throwable error;

    public RequestFailedMessageImpl(Message request, String message, Throwable error) {
        this.request = request;
        this.message = message;
        this.error = error;
    }

    public Message getRequest() {
        return request;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }
}
