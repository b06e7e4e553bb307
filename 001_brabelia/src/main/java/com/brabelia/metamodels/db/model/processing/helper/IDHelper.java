/*
 * Declares the ID lookups and shredding-queue operations that the repository code calls: it turns
 * metaclass, feature and metamodel URIs into numeric repository IDs for a user, records
 * transactions, and adds, requeues, removes and fetches ShredderRequestKey entries of the
 * shredding queue. Each operation reports failure as an IDException.
 */
package com.brabelia.metamodels.db.model.processing.helper;

import com.brabelia.metamodels.db.model.component.ShredderRequestKey;
import com.brabelia.metamodels.db.model.exception.IDException;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.util.List;

/**
 * The repository IDs of metamodels, metaclasses, features and transactions, and the shredding
 * queue.
 */
public interface IDHelper {

    long getMetaClassTypeID(String metaclassURI, String username) throws IDException;

    long getMetaClassFeatureID(String metaclassFeatureURI, String username) throws IDException;

    /**
     * @return the IDs (Long) of the metamodel URIs, in their order
     */
    List getMetaModelIDs(List metaModelURIList, String username) throws IDException;

    void createTransaction(String userName, String actionName, long timeSubmitted, long txnID) throws IDException;

    ShredderRequestKey addToShreddingQueue(IndexingServiceModelActionRequest requestMsg, String userName) throws IDException;

    ShredderRequestKey addModelToReQueue(String userName, ShredderRequestKey key) throws IDException;

    void removeFromShreddingQueue(ShredderRequestKey key) throws IDException;

    ShredderRequestKey getNextFromShreddingQueue(ShredderRequestKey key) throws IDException;

    /**
     * The returned list is raw, so callers must cast its elements themselves.
     */
    List getKeysToRequeue(String userName) throws IDException;

    /**
     * Unlike every other method here, this check declares no IDException, so callers can test
     * availability without handling one.
     */
    boolean isShreddingQueueAvailable(String userName);
}
