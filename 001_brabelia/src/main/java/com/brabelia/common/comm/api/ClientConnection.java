package com.brabelia.common.comm.api;

import com.brabelia.common.comm.exception.CommunicationException;

/**
 * The connection of a client to a component: what the component answers goes back through it.
 */
public interface ClientConnection {

    /**
     * Sends the message to the client under the given key.
     */
    void send(Message message, String messageKey) throws CommunicationException;
}
