package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EObject;

/**
 * Any named object of a relational model, such as a table or a column.
 */
public interface RelationalEntity extends EObject {

    String getName();
}
