package com.brabelia.vdb.edit.manifest;

/**
 * The entry of a VDB's manifest for a file of the VDB that is not a model, such as its
 * configuration definition.
 */
public interface NonModelReference {

}
