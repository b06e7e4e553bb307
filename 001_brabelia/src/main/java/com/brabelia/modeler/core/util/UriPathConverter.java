package com.brabelia.modeler.core.util;

/**
 * Turns paths relative to a model into paths of the repository.
 */
public interface UriPathConverter {

    /**
     * @param relativePath a path such as "../other/b.xmi", or an absolute path or URI
     * @param basePath the path of the model the relative path is written in, such as "/proj/m/a.xmi"
     * @return the absolute path, such as "/proj/other/b.xmi"
     */
    String makeAbsolute(String relativePath, String basePath);
}
