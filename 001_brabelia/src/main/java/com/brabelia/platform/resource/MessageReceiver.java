package com.brabelia.platform.resource;

import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.api.MessageListener;

/**
 * Takes in messages by topic and hands each to the listeners of its topic.
 */
public interface MessageReceiver {

    /**
     * IndexingService answers each request on the topic that request was sent with.
     */
    void receive(String topic, Message message);

    void addListener(String topic, MessageListener listener);

    void removeListener(String topic, MessageListener listener);
}
