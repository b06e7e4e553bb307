package com.brabelia.jdbc;

import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;

/**
 * The query engine as a statement's requests reach it.
 */
public interface ServerConnection {

    /**
     * @return the engine's answer; a failure of the request is carried in it
     */
    ResultsMessage executeRequest(RequestMessage request);
}
