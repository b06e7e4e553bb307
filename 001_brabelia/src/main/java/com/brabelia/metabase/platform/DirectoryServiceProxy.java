package com.brabelia.metabase.platform;

import com.brabelia.metabase.repository.internal.message.RequestMessage;
import com.brabelia.platform.security.api.BrabeLiaSessionID;

/**
 * Runs the requests of the repository's directory service.
 */
public class DirectoryServiceProxy {

    public Object submitRequest(BrabeLiaSessionID sessionID, String userName, RequestMessage request) throws Exception {
        throw new UnsupportedOperationException();
    }
}
