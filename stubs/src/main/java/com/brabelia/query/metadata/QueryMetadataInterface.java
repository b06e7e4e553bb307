/*
 * STAND-IN. Part of the stand-in for the product's SQL parser and resolver, which can't be had
 * here: the metadata a command is resolved against holds only which model each group is in.
 */
package com.brabelia.query.metadata;

/**
 * The metadata of one VDB, as the resolver and the command stand-ins ask it.
 */
public interface QueryMetadataInterface {

    /**
     * @param groupName a group (table) name, "model.group" or just "group"
     * @return the name of the model that holds the group, or null when no one model holds it
     */
    String getModelName(String groupName);
}
