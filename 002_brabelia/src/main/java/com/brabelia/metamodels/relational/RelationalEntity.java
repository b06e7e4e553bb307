package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EObject;

/**
 * Any named object of a relational model, such as a table or a column.
 */
public interface RelationalEntity extends EObject {

    String getName();

    void setName( String name );

    /**
     * @return the name of the object in its source, or null when it is the model name
     */
    String getNameInSource();

    /**
     * Set null to have the model name stand for the name in source.
     */
    void setNameInSource( String nameInSource );
}
