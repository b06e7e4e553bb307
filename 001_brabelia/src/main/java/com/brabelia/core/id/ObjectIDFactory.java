package com.brabelia.core.id;

/**
 * Creates new identifiers of one protocol.
 */
public interface ObjectIDFactory {

    /**
     * @return the protocol of the identifiers this factory creates, such as "mmuuid"
     */
    String getProtocol();

    /**
     * Returns a new identifier of this factory's protocol on each call.
     */
    ObjectID create();
}
