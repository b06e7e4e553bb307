package com.brabelia.metamodels.core;

import org.eclipse.emf.ecore.EObject;

/**
 * The root object of a model that holds the annotations of the model's other objects.
 */
public interface AnnotationContainer extends EObject {
}
