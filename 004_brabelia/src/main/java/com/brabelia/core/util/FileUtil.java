package com.brabelia.core.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * One file, named by its path.
 */
public class FileUtil {

    private final String fileName;

    public FileUtil(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the whole content of the file
     * @throws IOException if the file cannot be read
     */
    public byte[] readBytes() throws IOException {
        // Reads the whole file into memory on every call. Nothing is cached, so later changes on
        // disk are seen.
        return Files.readAllBytes(Paths.get(fileName));
    }
}
