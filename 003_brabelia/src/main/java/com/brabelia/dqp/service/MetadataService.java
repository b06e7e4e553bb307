package com.brabelia.dqp.service;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.query.metadata.QueryMetadataInterface;

/**
 * Gives the query metadata of the deployed VDBs.
 */
public interface MetadataService {

    /**
     * @throws BrabeLiaComponentException when no such VDB is deployed
     */
    QueryMetadataInterface lookupMetadata(String vdbName, String vdbVersion) throws BrabeLiaComponentException;
}
