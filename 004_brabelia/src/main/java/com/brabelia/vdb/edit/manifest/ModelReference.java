package com.brabelia.vdb.edit.manifest;

/**
 * The entry of a VDB's manifest for one of its models.
 */
public interface ModelReference {

}
