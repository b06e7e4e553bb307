package com.brabelia.modeler.core.container;

import com.brabelia.modeler.core.types.DatatypeManager;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * The resource set that holds a group of models, with the resource factories and metamodels of
 * the ModelerCore configuration and a manager for the datatypes the models use.
 */
public interface Container extends ResourceSet {

    /**
     * @return the container's datatype manager, or null if none has been set
     */
    DatatypeManager getDatatypeManager();
}
