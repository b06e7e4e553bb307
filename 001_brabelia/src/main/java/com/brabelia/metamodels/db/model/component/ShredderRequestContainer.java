package com.brabelia.metamodels.db.model.component;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;

/**
 * A request with the connection of the client that sent it and its queue key.
 */
class ShredderRequestContainer {

    private final ClientConnection connection;
    private final MetabaseRepositoryShredderComponentRequest request;
    private final ShredderRequestKey key;

    /**
     * The three references are kept as given; none is checked for null.
     */
    ShredderRequestContainer(ClientConnection connection, MetabaseRepositoryShredderComponentRequest request, ShredderRequestKey key) {
        this.connection = connection;
        this.request = request;
        this.key = key;
    }

    ClientConnection getConnection() {
        return connection;
    }

    MetabaseRepositoryShredderComponentRequest getRequestMsg() {
        return request;
    }

    ShredderRequestKey getShredderRequestKey() {
        return key;
    }

    /**
     * @return the model's ID string: the key the answer to the client goes under
     */
    String getObjectID() {
        // Reads from the key, so a container built with a null key throws NullPointerException
        // here.
        return key.getUUID();
    }
}
