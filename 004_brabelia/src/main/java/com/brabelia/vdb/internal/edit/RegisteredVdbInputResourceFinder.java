package com.brabelia.vdb.internal.edit;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Finds the resources whose contents are to be put into a VDB: each is registered under the path
 * it has in the VDB, and a subclass gives the stream of its contents.
 */
public abstract class RegisteredVdbInputResourceFinder {

    /** IPath to Resource */
    private final Map resources = new HashMap();

    public RegisteredVdbInputResourceFinder() {
    }

    /**
     * Registers the resource under the path, replacing any resource registered under it before.
     */
    public void register( final IPath modelPath,
                          final Resource resource ) {
        // Keys are IPaths, so a path equal to one already registered replaces its resource.
        resources.put(modelPath, resource);
    }

    /**
     * @return the path the resource was registered under, or null if it was not registered
     */
    public Object unregister( final Resource resource ) {
        // Matched by identity, with a linear search; a resource registered under several paths
        // loses only the first found, in HashMap order.
        Iterator iter = resources.entrySet().iterator();
        while ( iter.hasNext() ) {
            Map.Entry entry = (Map.Entry)iter.next();
            if ( entry.getValue() == resource ) {
                iter.remove();
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * @return the resource registered under the path, or null if there is none
     */
    public Resource getEmfResource( final IPath modelPath ) {
        // Looked up by an equal path, not by file name.
        return (Resource)resources.get(modelPath);
    }

    /**
     * @return the contents of the resource, or null if there are none
     */
    public abstract InputStream getEmfResourceStream( final Resource resource );

}
