package com.brabelia.vdb.edit.loader;

import com.brabelia.vdb.edit.VdbEditingContext;
import com.brabelia.vdb.internal.runtime.model.BasicVDBDefn;

import java.io.InputStream;

/**
 * Reads and writes the definition of a VDB (its ConfigurationInfo.def).
 * <p>
 * Not written yet: every method throws UnsupportedOperationException.
 * </p>
 */
public class VDBReader {

    /**
     * Reads the definition of the VDB open in the context.
     */
    public static BasicVDBDefn loadVDBDefn( VdbEditingContext context ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the definition of the VDB open in the context.
     * @param failOnError true to fail on an invalid definition; false to keep its errors in the
     * definition ({@link BasicVDBDefn#getVDBValidityErrors()})
     */
    public static BasicVDBDefn loadVDBDefn( VdbEditingContext context,
                                            boolean failOnError ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the definition.
     * @param context the context of the VDB the definition belongs to, or null
     * @return the stream of the written definition
     */
    public static InputStream createVDBDefnInputStream( BasicVDBDefn defn,
                                                        VdbEditingContext context ) {
        throw new UnsupportedOperationException();
    }

}
