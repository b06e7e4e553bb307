package com.brabelia.core.classloader;

import java.io.File;

/**
 * Keeps the class loaders of extension jar files. Relative jar names are found in the base folder.
 */
public final class URLClassLoaderRegistry {

    private static File baseFolder;

    private URLClassLoaderRegistry() {
    }

    /**
     * Sets the folder that holds the extension jar files.
     */
    public static synchronized void setBaseFolder(String folder) {
        // Only the path is kept; the folder is not checked here. A null folder makes File throw
        // NullPointerException.
        baseFolder = new File(folder);
    }
}
