package com.brabelia.dqp.message;

import com.brabelia.common.comm.api.Message;
import com.brabelia.common.lob.ValueID;

/**
 * A client's request to the query engine. A LOB request asks for a piece of a large value: the
 * chunk of chunkSize elements from startPosition (0 based); one without a chunk size asks for the
 * value's length.
 */
public class RequestMessage implements Message {

    private static final long serialVersionUID = 1L;

    /**
     * Marks a request for a piece of a large value, not a query.
     */
    private boolean lobRequest;
    /**
     * The handle of the value that the server keeps and that the LOB request reads.
     */
    private ValueID valueID;
    /**
     * Counted from 0. A start of 100 with a chunk size of 50 asks for elements 100 to 149.
     */
    private int startPosition;
    private int chunkSize;
    private RequestID requestID;
    private String messageKey;

    public void setLobRequest(boolean lobRequest) {
        this.lobRequest = lobRequest;
    }

    public ValueID getValueID() {
        return valueID;
    }

    public void setValueID(ValueID valueID) {
        this.valueID = valueID;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * @return the number of elements asked for, or 0 when the request asks for the length
     */
    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public RequestID getRequestID() {
        return requestID;
    }

    public void setRequestID(RequestID requestID) {
        this.requestID = requestID;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }
}
