package com.brabelia.metabase.repository.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the content of a model: each call of getInputStream gives a stream from its start, so
 * that several readers can read the same model.
 */
public interface BufferedInputStreamWrapper {

    /**
     * Each call starts at the content's start, so one reader's position never moves another's.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Lets go of the content.
     */
    void close() throws IOException;
}
