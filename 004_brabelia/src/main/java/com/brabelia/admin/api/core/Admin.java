package com.brabelia.admin.api.core;

import com.brabelia.admin.api.objects.AdminOptions;
import com.brabelia.admin.api.objects.VDB;

import java.util.Collection;

/**
 * The administration of the query engine: the deployed VDBs.
 */
public interface Admin {

    /**
     * @param vdbName the name of the VDBs, or "*" for all
     * @return the deployed {@link VDB}s of that name
     */
    Collection getVDBs( String vdbName );

    /**
     * Changes the status of one version of a deployed VDB; status 4 stops it.
     */
    void changeVDBStatus( String name,
                          String version,
                          int status );

    /**
     * Deploys a VDB archive.
     * @param name the name of the VDB
     * @param vdbFile the contents of the VDB archive
     * @param options the deployment options
     * @return the deployed VDB
     */
    VDB addVDB( String name,
                byte[] vdbFile,
                AdminOptions options );

}
