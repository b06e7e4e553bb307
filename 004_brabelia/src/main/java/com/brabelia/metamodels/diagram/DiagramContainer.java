package com.brabelia.metamodels.diagram;

import org.eclipse.emf.ecore.EObject;

/**
 * The root object of a model that holds the model's diagrams.
 */
public interface DiagramContainer extends EObject {
}
