package com.brabelia.common.comm.api;

/**
 * Receives the messages of the topics it listens to.
 */
public interface MessageListener {

    /**
     * Receives one message together with the key it was sent under.
     */
    void deliverMessage(Message message, String messageKey);
}
