package com.brabelia.dqp.message;

import com.brabelia.common.comm.api.Message;
import com.brabelia.data.api.ValueChunk;

/**
 * The query engine's answer to a request: the failure, or for a LOB request the chunk asked for or
 * the value's length.
 */
public class ResultsMessage implements Message {

    private static final long serialVersionUID = 1L;

    /**
     * Non-null when the request failed.
     */
    private Throwable exception;
    private ValueChunk valueChunk;
    /**
     * A long, while a request's positions are int values. It reads 0 until it is set.
     */
    private long streamLength;

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public ValueChunk getValueChunk() {
        return valueChunk;
    }

    public void setValueChunk(ValueChunk valueChunk) {
        this.valueChunk = valueChunk;
    }

    public long getStreamLength() {
        return streamLength;
    }

    public void setStreamLength(long streamLength) {
        this.streamLength = streamLength;
    }
}
