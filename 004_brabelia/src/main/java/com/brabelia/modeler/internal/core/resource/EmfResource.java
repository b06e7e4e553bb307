package com.brabelia.modeler.internal.core.resource;

import com.brabelia.metamodels.core.ModelAnnotation;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * A model resource: it holds a {@link ModelAnnotation} that describes the model.
 */
public interface EmfResource extends Resource {

    /**
     * @return the model's annotation; one is created as the first root object if the model has
     * none yet
     */
    ModelAnnotation getModelAnnotation();
}
