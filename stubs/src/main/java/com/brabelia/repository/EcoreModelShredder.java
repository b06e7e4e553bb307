/*
 * STAND-IN for the second model repository that the shredder mirrors models to, which can't be
 * had here.
 */
package com.brabelia.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the second model repository, which can't be had here. It keeps, in memory, a
 * record of each model it is given or told to delete ("shred &lt;path&gt; &lt;version&gt;
 * &lt;bytes&gt; bytes", "delete &lt;path&gt; &lt;version&gt;"), which getRecords gives back.
 */
public class EcoreModelShredder {

    private static final List records = new ArrayList();

    public void shredModel(String path, InputStream stream, String version) throws IOException {
        int length = stream.readAllBytes().length;
        synchronized (records) {
            records.add("shred " + path + ' ' + version + ' ' + length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void deleteModel(String path, String version) {
        synchronized (records) {
            records.add("delete " + path + ' ' + version); //$NON-NLS-1$
        }
    }

    /**
     * @return the records of all the stand-in's instances so far, oldest first
     */
    public static List getRecords() {
        synchronized (records) {
            return new ArrayList(records);
        }
    }
}
