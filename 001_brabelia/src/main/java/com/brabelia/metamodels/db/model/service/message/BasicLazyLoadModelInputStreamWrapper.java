package com.brabelia.metamodels.db.model.service.message;

import com.brabelia.core.id.ObjectID;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.platform.security.api.SessionToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a queued model, loaded when it is first read.
 */
public class BasicLazyLoadModelInputStreamWrapper implements BufferedInputStreamWrapper {

    public BasicLazyLoadModelInputStreamWrapper(SessionToken token, ObjectID modelID, String path, String version) {
    }

    public InputStream getInputStream() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
    }
}
