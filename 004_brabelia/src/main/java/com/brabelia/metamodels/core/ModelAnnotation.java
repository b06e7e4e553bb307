package com.brabelia.metamodels.core;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The root object that describes a model: its type, the namespace URI of its primary metamodel and
 * the models it imports.
 */
public interface ModelAnnotation extends EObject {

    String getPrimaryMetamodelUri();

    void setPrimaryMetamodelUri( String value );

    /**
     * Read from a saved model by its literal, so an unknown literal in the file reads as null.
     */
    ModelType getModelType();

    void setModelType( ModelType value );

    /**
     * @return the live list of the model's imports
     */
    EList getModelImports();
}
