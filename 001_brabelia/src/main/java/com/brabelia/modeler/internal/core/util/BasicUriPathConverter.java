package com.brabelia.modeler.internal.core.util;

import com.brabelia.modeler.core.util.UriPathConverter;

import java.util.LinkedList;

/**
 * Resolves a relative path against the folder of the base path, dropping "." and going up for
 * "..". A path that starts with '/' or has a scheme (such as "http:") is already absolute.
 */
public class BasicUriPathConverter implements UriPathConverter {

    public String makeAbsolute(String relativePath, String basePath) {
        // A null basePath also returns relativePath unchanged.
        if (relativePath.startsWith("/") || relativePath.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") || basePath == null) { //$NON-NLS-1$ //$NON-NLS-2$
            return relativePath;
        }
        LinkedList segments = new LinkedList();
        String[] base = basePath.split("/"); //$NON-NLS-1$
        // The base file name is dropped. For "/proj/m/a.xmi" the segments are "", "proj", "m".
        for (int i = 0; i < base.length - 1; i++) {
            segments.add(base[i]);
        }
        String[] relative = relativePath.split("/"); //$NON-NLS-1$
        for (int i = 0; i < relative.length; i++) {
            if ("..".equals(relative[i])) { //$NON-NLS-1$
                // The leading "" is kept, so ".." cannot go above the root. For example,
                // "../other/b.xmi" gives "/proj/other/b.xmi".
                if (segments.size() > 1) {
                    segments.removeLast();
                }
            } else if (!".".equals(relative[i]) && relative[i].length() > 0) { //$NON-NLS-1$
                segments.add(relative[i]);
            }
        }
        return String.join("/", segments); //$NON-NLS-1$
    }
}
