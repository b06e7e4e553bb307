/*
 * Hands out an output stream for each EMF resource and later returns the matching input stream,
 * pairing the two through a StreamPipe kept in a map keyed by resource; unregistering drops the
 * pipe.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.core.util.StreamPipe;
import com.brabelia.vdb.internal.edit.RegisteredVdbInputResourceFinder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.resource.Resource;

final class VdbContextResourceFinder extends RegisteredVdbInputResourceFinder {

    private Map streams = new HashMap();

    public VdbContextResourceFinder() {
        super();
    }

    public OutputStream getEmfResourceOutputStream( final Resource resource ) {
        final StreamPipe pipe = new StreamPipe();
        // A second call for the same resource replaces the earlier pipe, so readers get only the
        // latest one; a resource that was never written yields null.
        streams.put(resource,pipe);
        return pipe.getOutputStream();
    }

    public InputStream getEmfResourceStream( final Resource resource ) {
        final StreamPipe pipe = (StreamPipe)streams.get(resource);
        if (pipe == null) return null;
        return pipe.getInputStream();
    }

    /*
     * Also drops the stream kept for the resource.
     */
    public Object unregister( final Resource resource ) {
        streams.remove(resource);
        return super.unregister(resource);
    }

    /**
     * Resolves the path to its resource first, so the pipe is removed as well.
     */
    public Object unregister( final IPath modelPath ) {
        return unregister(getEmfResource(modelPath));
    }

}
