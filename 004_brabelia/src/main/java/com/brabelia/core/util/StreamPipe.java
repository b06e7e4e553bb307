package com.brabelia.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-memory pipe: what is written to its output stream can then be read from its input stream.
 */
public class StreamPipe {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * @return the stream to write the content to
     */
    public OutputStream getOutputStream() {
        return buffer;
    }

    /**
     * @return a new stream over all that has been written so far
     */
    public InputStream getInputStream() {
        // A copy taken at this call. Each stream reads from the start, and writes made afterwards
        // do not appear in it.
        return new ByteArrayInputStream(buffer.toByteArray());
    }
}
