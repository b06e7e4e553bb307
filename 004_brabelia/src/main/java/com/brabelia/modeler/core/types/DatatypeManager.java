package com.brabelia.modeler.core.types;

import org.eclipse.emf.ecore.EObject;

/**
 * Gives a container's models access to the datatypes their objects are typed with.
 */
public interface DatatypeManager {

    /**
     * @param name the name of a built-in datatype, e.g. "string"
     * @return the datatype, or null if there is none of that name
     */
    EObject getBuiltInDatatype( String name );
}
