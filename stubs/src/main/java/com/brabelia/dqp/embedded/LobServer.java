/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the
 * engine's side of a statement's large values. The values stay in H2, and each chunk a client asks
 * for is read from H2 when the request comes.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.common.lob.ValueID;
import com.brabelia.data.api.ValueChunk;
import com.brabelia.dqp.internal.process.WorkItem;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.jdbc.ServerConnection;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The BLOB and CLOB values of one statement's results, by the ValueID handed out for each, and the
 * answers to the value requests on them: a chunk request is a work item of VALUE_RETRIEVAL, served
 * with a work item of VALUE_RESULT that carries the chunk (or the length, for a request without a
 * chunk size).
 */
public class LobServer implements ServerConnection {

    /** ValueID to the java.sql.Blob or Clob of H2 */
    private final Map values = new HashMap();

    /**
     * @param lob a Blob or Clob of H2
     * @return the handle under which the value is read
     */
    public synchronized ValueID register(Object lob) {
        ValueID valueID = new ValueID(String.valueOf(values.size() + 1));
        values.put(valueID, lob);
        return valueID;
    }

    public ResultsMessage executeRequest(RequestMessage request) {
        WorkItem work = new WorkItem(request.getRequestID(), request.getValueID(), request.getStartPosition(), request.getChunkSize());
        return process(work).getResponse();
    }

    /**
     * Reads what a VALUE_RETRIEVAL work item asks for from H2.
     * @return the VALUE_RESULT work item with the answer
     */
    private WorkItem process(WorkItem work) {
        ResultsMessage response = new ResultsMessage();
        try {
            Object lob;
            synchronized (this) {
                lob = values.get(work.getValueID());
            }
            if (lob == null) {
                throw new SQLException("No value " + work.getValueID() + " in request " + work.getRequestID()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            long length = lob instanceof Blob ? ((Blob)lob).length() : ((Clob)lob).length();
            if (work.getValueChunkSize() == 0) {
                response.setStreamLength(length);
            } else {
                long start = work.getStartPos();
                int size = (int)Math.max(0, Math.min(work.getValueChunkSize(), length - start));
                boolean last = start + size >= length;
                if (lob instanceof Blob) {
                    response.setValueChunk(new ValueChunk(size == 0 ? new byte[0] : ((Blob)lob).getBytes(start + 1, size), last));
                } else {
                    response.setValueChunk(new ValueChunk(size == 0 ? new char[0] : ((Clob)lob).getSubString(start + 1, size).toCharArray(), last));
                }
            }
        } catch (SQLException e) {
            response.setException(e);
        }
        return new WorkItem(work.getRequestID(), work.getValueID(), response);
    }
}
