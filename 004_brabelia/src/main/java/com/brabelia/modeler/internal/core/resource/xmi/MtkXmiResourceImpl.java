package com.brabelia.modeler.internal.core.resource.xmi;

import com.brabelia.core.id.ObjectIDFactory;
import com.brabelia.metamodels.core.CorePackage;
import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.metamodels.core.ModelType;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * A model stored as XMI. Each object's xmi:id is its ID: while an ID factory is set on
 * {@link ContainerImpl}, an object added to the model without an ID gets a new one from that
 * factory (an object moved from another model keeps its ID), and the IDs in a file are kept when
 * it is loaded.
 */
public class MtkXmiResourceImpl extends XMIResourceImpl implements EmfResource {

    public MtkXmiResourceImpl( final URI uri ) {
        super(uri);
    }

    /**
     * References within the model are saved as "#&lt;id&gt;": the IDs hold a ':', and a bare ID
     * with a ':' is read back as the name of a type, not as the object it names.
     */
    protected XMLHelper createXMLHelper() {
        return new XMIHelperImpl(this) {
            public String getIDREF( final EObject obj ) {
                // The superclass gives the bare ID. The '#' prefix makes a same-document
                // reference, for example "#a:b".
                return '#' + super.getIDREF(obj);
            }
        };
    }

    public ModelAnnotation getModelAnnotation() {
        ModelAnnotation annotation = findModelAnnotation();
        if (annotation == null) {
            // Built through the core package's factory, so the annotation is of the generated
            // ModelAnnotation class.
            annotation = (ModelAnnotation)EcoreUtil.create(CorePackage.eINSTANCE.getModelAnnotation());
            // Index 0 makes it the first root object. findModelAnnotation returns the first one it
            // meets, so the new annotation is also the one found later. Adding it triggers
            // attachedHelper, so it gets an ID if a factory is set.
            getContents().add(0, annotation);
        }
        return annotation;
    }

    /**
     * @return the namespace URI of the model's primary metamodel, or null if the model has no
     * annotation or the annotation names none
     */
    public URI getPrimaryMetamodelUri() {
        // A missing annotation is not created here, unlike in getModelAnnotation, so a model is
        // not changed just by reading it.
        ModelAnnotation annotation = findModelAnnotation();
        if (annotation == null || annotation.getPrimaryMetamodelUri() == null) {
            return null;
        }
        return URI.createURI(annotation.getPrimaryMetamodelUri());
    }

    /**
     * @return the model's type, or null if the model has no annotation
     */
    public ModelType getModelType() {
        ModelAnnotation annotation = findModelAnnotation();
        return (annotation == null ? null : annotation.getModelType());
    }

    private ModelAnnotation findModelAnnotation() {
        // Only root objects are searched, not nested ones. If several annotations exist, the first
        // one wins.
        for (Iterator iter = getContents().iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof ModelAnnotation) {
                return (ModelAnnotation)obj;
            }
        }
        return null;
    }

    /**
     * IDs are kept, and given to new objects, only while an ID factory is set.
     */
    protected boolean useUUIDs() {
        // Read on every call, so setting or clearing the factory changes the behaviour of
        // resources that are already open.
        return ContainerImpl.getObjectIDFactory() != null;
    }

    protected void attachedHelper( final EObject eObject ) {
        // Read once, so the null check and the create call use the same factory.
        ObjectIDFactory factory = ContainerImpl.getObjectIDFactory();
        // An object that was detached from another model is given its ID back by the superclass;
        // one that is being loaded gets the ID in the file, which replaces this one.
        if (factory != null && getID(eObject) == null && !DETACHED_EOBJECT_TO_ID_MAP.containsKey(eObject)) {
            // The ID is set before the superclass runs, so the superclass finds one and does not
            // generate its own.
            setID(eObject, factory.create().toString());
        }
        super.attachedHelper(eObject);
    }
}
