/*
 * Implements ModelAnnotation by passing each getter and setter to eGet or eSet with the matching
 * feature of CorePackage.eINSTANCE. The values therefore live in the dynamic object's settings,
 * stored under the features that the package defines.
 */
package com.brabelia.metamodels.core.impl;

import com.brabelia.metamodels.core.CorePackage;
import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.metamodels.core.ModelType;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * A {@link ModelAnnotation} whose values are held as the dynamic settings of the Core package's
 * ModelAnnotation class.
 */
public class ModelAnnotationImpl extends DynamicEObjectImpl implements ModelAnnotation {

    /**
     * The class given should be CorePackage's ModelAnnotation class, which CoreFactory passes,
     * because the accessors below use that class's features.
     */
    public ModelAnnotationImpl( final EClass eClass ) {
        super(eClass);
    }

    public String getPrimaryMetamodelUri() {
        return (String)eGet(CorePackage.eINSTANCE.getModelAnnotation_PrimaryMetamodelUri());
    }

    public void setPrimaryMetamodelUri( final String value ) {
        eSet(CorePackage.eINSTANCE.getModelAnnotation_PrimaryMetamodelUri(), value);
    }

    public ModelType getModelType() {
        return (ModelType)eGet(CorePackage.eINSTANCE.getModelAnnotation_ModelType());
    }

    public void setModelType( final ModelType value ) {
        eSet(CorePackage.eINSTANCE.getModelAnnotation_ModelType(), value);
    }

    /**
     * Because modelImports is a many-valued containment, this list is live: adding an import to it
     * makes the annotation its container.
     */
    public EList getModelImports() {
        return (EList)eGet(CorePackage.eINSTANCE.getModelAnnotation_ModelImports());
    }
}
