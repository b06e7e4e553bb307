/*
 * Builds the Core metamodel in code when the class initializes. The constructor creates the
 * ModelType enum, a ModelImport class with two string attributes, and a ModelAnnotation class.
 * That class has two attributes and a containment reference holding any number of ModelImports.
 * The feature getters let ModelAnnotationImpl read and write its values, and CoreFactory creates
 * objects and parses ModelType text against the same eINSTANCE fields.
 */
package com.brabelia.metamodels.core;

import com.brabelia.metamodels.core.impl.ModelAnnotationImpl;

import java.util.Iterator;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The Core metamodel, built in code: the {@link ModelAnnotation} that describes a model, the
 * ModelImport objects it holds and the {@link ModelType} enumeration. Its factory creates
 * ModelAnnotations as {@link ModelAnnotationImpl}, so they keep their type when a model is loaded.
 * The package registers itself under its namespace URI when it is first used.
 */
public final class CorePackage extends EPackageImpl {

    public static final String eNAME = "core"; //$NON-NLS-1$

    public static final String eNS_URI = "http://www.brabelia.com/metamodels/Core"; //$NON-NLS-1$

    public static final String eNS_PREFIX = "core"; //$NON-NLS-1$

    /**
     * The single instance is built here. CoreFactory compares against its fields, so the factory
     * can only be used after this constructor has returned.
     */
    public static final CorePackage eINSTANCE = new CorePackage();

    private EClass modelAnnotation;
    private EClass modelImport;
    private EEnum modelType;
    private EAttribute modelAnnotationPrimaryMetamodelUri;
    private EAttribute modelAnnotationModelType;
    private EReference modelAnnotationModelImports;

    private CorePackage() {
        super(eNS_URI, new CoreFactory());
        setName(eNAME);
        setNsURI(eNS_URI);
        setNsPrefix(eNS_PREFIX);
        final EcorePackage ecore = EcorePackage.eINSTANCE;

        // Each literal copies the name, value and literal of a ModelType and holds that ModelType
        // as its instance. As a result, values read from a model are the shared PHYSICAL_LITERAL
        // and VIRTUAL_LITERAL objects.
        modelType = EcoreFactory.eINSTANCE.createEEnum();
        modelType.setName("ModelType"); //$NON-NLS-1$
        modelType.setInstanceClass(ModelType.class);
        for (Iterator iter = ModelType.VALUES.iterator(); iter.hasNext();) {
            ModelType type = (ModelType)iter.next();
            EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
            literal.setName(type.getName());
            literal.setValue(type.getValue());
            literal.setLiteral(type.getLiteral());
            literal.setInstance(type);
            modelType.getELiterals().add(literal);
        }
        getEClassifiers().add(modelType);

        // ModelImport has no instance class, so the factory creates its objects dynamically. It
        // must exist before the modelImports reference below uses it as a type.
        modelImport = createClass("ModelImport", null); //$NON-NLS-1$
        createAttribute(modelImport, "name", ecore.getEString()); //$NON-NLS-1$
        createAttribute(modelImport, "modelLocation", ecore.getEString()); //$NON-NLS-1$

        // ModelAnnotation is bound to the ModelAnnotation interface so that objects created for it
        // can be typed as that interface.
        modelAnnotation = createClass("ModelAnnotation", ModelAnnotation.class); //$NON-NLS-1$
        modelAnnotationPrimaryMetamodelUri = createAttribute(modelAnnotation, "primaryMetamodelUri", ecore.getEString()); //$NON-NLS-1$
        modelAnnotationModelType = createAttribute(modelAnnotation, "modelType", modelType); //$NON-NLS-1$
        modelAnnotationModelImports = EcoreFactory.eINSTANCE.createEReference();
        modelAnnotationModelImports.setName("modelImports"); //$NON-NLS-1$
        modelAnnotationModelImports.setEType(modelImport);
        // Containment makes the annotation own its imports, and the unbounded upper bound makes
        // the feature many-valued, so eGet returns a list.
        modelAnnotationModelImports.setContainment(true);
        modelAnnotationModelImports.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        modelAnnotation.getEStructuralFeatures().add(modelAnnotationModelImports);
    }

    /**
     * Adds the class to this package's classifiers. The instance class is set only when one is
     * given, so null leaves the class dynamic.
     */
    private EClass createClass( final String name,
                                final Class instanceClass ) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(name);
        if (instanceClass != null) {
            eClass.setInstanceClass(instanceClass);
        }
        getEClassifiers().add(eClass);
        return eClass;
    }

    /**
     * Appends a single-valued attribute, since the upper bound keeps Ecore's default, and returns
     * it so the caller can keep it for its getter.
     */
    private EAttribute createAttribute( final EClass owner,
                                        final String name,
                                        final EDataType type ) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(type);
        owner.getEStructuralFeatures().add(attribute);
        return attribute;
    }

    public EClass getModelAnnotation() {
        return modelAnnotation;
    }

    public EAttribute getModelAnnotation_PrimaryMetamodelUri() {
        return modelAnnotationPrimaryMetamodelUri;
    }

    public EAttribute getModelAnnotation_ModelType() {
        return modelAnnotationModelType;
    }

    public EReference getModelAnnotation_ModelImports() {
        return modelAnnotationModelImports;
    }

    /**
     * Creates ModelAnnotations as {@link ModelAnnotationImpl} and the other classes as dynamic
     * objects; reads and writes ModelType values by their literal.
     */
    private static final class CoreFactory extends EFactoryImpl {

        /**
         * The class is compared by identity with the package's own ModelAnnotation. Any other
         * class, such as ModelImport, gets the default dynamic object.
         */
        public EObject create( final EClass eClass ) {
            if (eClass == eINSTANCE.modelAnnotation) {
                return new ModelAnnotationImpl(eClass);
            }
            return super.create(eClass);
        }

        public Object createFromString( final EDataType eDataType,
                                        final String value ) {
            // ModelType.get returns null for text matching no literal, so an unknown value reads
            // as null rather than throwing.
            if (eDataType == eINSTANCE.modelType) {
                return ModelType.get(value);
            }
            return super.createFromString(eDataType, value);
        }
    }
}
