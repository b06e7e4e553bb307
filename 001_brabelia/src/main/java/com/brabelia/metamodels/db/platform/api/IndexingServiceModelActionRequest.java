package com.brabelia.metamodels.db.platform.api;

import com.brabelia.common.comm.api.Message;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;

/**
 * A request to the IndexingService to add (action 0), delete (1) or update (2) one model in the
 * repository tables.
 */
public interface IndexingServiceModelActionRequest extends Message {

    /**
     * These values index ACTION_NAMES in BasicIndexingServiceModelActionRequest, so they must stay
     * 0, 1 and 2 in this order.
     */
    int ADD = 0;
    int DELETE = 1;
    int UPDATE = 2;

    /**
     * @return the model's ID: a UUID, or any other ObjectID that then serves as its logical ID
     */
    Object getModelID();

    String getModelName();

    String getModelRepositoryPath();

    String getModelVersion();

    String getUserName();

    /**
     * @return ADD, DELETE or UPDATE
     */
    int getCommandType();

    /**
     * @return the name of the action, as the transaction log writes it
     */
    String getCommandTypeString();

    /**
     * @return the model's content; null for a delete
     */
    BufferedInputStreamWrapper getModelStream();
}
