package com.brabelia.admin.api.objects;

/**
 * A VDB deployed in the query engine.
 */
public interface VDB {

    /**
     * Several versions can share one name; getVDBVersion tells them apart.
     */
    String getName();

    /**
     * @return the version the VDB is deployed under
     */
    String getVDBVersion();

}
