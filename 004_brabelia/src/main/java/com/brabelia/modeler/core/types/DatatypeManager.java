package com.brabelia.modeler.core.types;

/**
 * Gives a container's models access to the datatypes their objects are typed with.
 */
public interface DatatypeManager {
}
