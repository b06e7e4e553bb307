package com.brabelia.modeler.core;

/**
 * Describes a resource that models refer to but that is not one of them, as an externalResource
 * extension names it.
 */
public interface ExternalResourceDescriptor {

    /**
     * @return the priority; descriptors of a higher priority come first
     */
    int getPriority();
}
