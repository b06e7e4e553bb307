package com.brabelia.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files and streams.
 */
public final class FileUtils {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * Writes the whole content of the file to the stream. The stream is left open.
     */
    public static void write(File file, OutputStream out) throws IOException {
        // The stream opened here is closed by the three-argument write.
        write(new FileInputStream(file), out, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Copies the input to its end into the output, <code>bufferSize</code> bytes at a time, then
     * closes the input. The output is left open.
     */
    public static void write(InputStream in, OutputStream out, int bufferSize) throws IOException {
        try {
            // bufferSize must be above zero. With an empty buffer read returns 0, never -1, so the
            // loop would not end.
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // In finally, so the input is closed even when writing to the output fails.
            in.close();
        }
    }
}
