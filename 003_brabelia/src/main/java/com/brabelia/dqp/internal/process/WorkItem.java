/*
 * Describes one unit of work for a request. Whichever constructor is used fixes its type: plain
 * processing, processing with a result-set cache, fetching a chunk of a value by ValueID from a
 * start position, or delivering a results message for a value. Fields the chosen constructor does
 * not set stay at their defaults, null or zero.
 */
package com.brabelia.dqp.internal.process;

import com.brabelia.common.lob.ValueID;
import com.brabelia.dqp.internal.cache.ResultSetCache;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.ResultsMessage;

public class WorkItem {
    
    /**
     * Type codes returned by getType; each constructor sets exactly one of them.
     */
    public static final int PROCESSING = 0;
    public static final int VALUE_RETRIEVAL = 1;
	public static final int VALUE_RESULT = 2;
	public static final int PROCESS_USING_CACHE = 3;
    
    private int type;
    private RequestID requestID;
    private ValueID valueID;
    private int valueChunkSize;
    private long startPos;
    private ResultsMessage response;
    private ResultSetCache rsCache; 
    
    public WorkItem(RequestID requestID) {
        this.requestID = requestID;
        this.type = PROCESSING;
    }

	public WorkItem(RequestID requestID, ResultSetCache rsCache) {
		this.requestID = requestID;
		this.rsCache = rsCache;
		this.type = PROCESS_USING_CACHE;
	}
    
	/**
	 * startPos and chunkSize mark the slice of the value to fetch; response stays null until it is
	 * set.
	 */
	public WorkItem(RequestID requestID, ValueID valueID, long startPos, int chunkSize){
	    this.requestID = requestID;
	    this.valueID = valueID;
	    this.startPos = startPos;
	    this.valueChunkSize = chunkSize;
	    this.type = VALUE_RETRIEVAL;
	}

	public WorkItem(RequestID requestID, ValueID valueID, ResultsMessage response) {
		this.requestID = requestID;
		this.valueID = valueID;
		this.response = response;
		this.type = VALUE_RESULT; 
	}


    public RequestID getRequestID() {
        return this.requestID;
    }
    
    public int getType() {
        return this.type;
    }
    
    public int getValueChunkSize() {
    	return this.valueChunkSize;
    }

    public ValueID getValueID() {
        return this.valueID;
    }

	public ResultsMessage getResponse() {
		return response;
	}

	/**
	 * setResponse and setStartPos are the only setters, so the type, the ids, the chunk size and
	 * the cache never change after construction.
	 */
	public void setResponse(ResultsMessage response) {
		this.response = response;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}

	public ResultSetCache getResultSetCache() {
		return rsCache;
	}

}
