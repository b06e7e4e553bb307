package com.brabelia.modeler.internal.core.metamodel;

import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.internal.core.ExtensionDescriptorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.emf.ecore.EPackage;

/**
 * Describes a metamodel extension: the metamodel's namespace URIs and EPackage class, its names,
 * the model types it allows, its root classes and the aspects, adapter factories and model
 * initializers that extensions add to it.
 */
public class MetamodelDescriptorImpl {

    private final String namespaceURI;
    /**
     * The namespace URI serves as this descriptor's id, so load errors name the metamodel.
     */
    private final ExtensionDescriptorImpl ePackageClass;
    private final List alternateNamespaceURIs = new ArrayList();
    private final List allowableModelTypes = new ArrayList();
    private final List rootClassDescriptors = new ArrayList();
    private final List adapterFactoryClasses = new ArrayList();
    private final List modelInitializers = new ArrayList();
    /** aspect extension point id -> List of ExtensionDescriptorImpl of the aspect factory classes */
    private final Map aspectFactoryClasses = new HashMap();
    /**
     * Null until setExtensionID is called. addAdapterFactoryClassLoader reads it at the time of
     * each call, so adapter factories added before it is set carry a null id.
     */
    private String extensionID;
    private String displayName;
    private String fileExtension;
    private Properties properties;

    /**
     * @param namespaceURI the namespace URI of the metamodel
     * @param ePackageClassName the name of the metamodel's EPackage class, which holds the package
     * in its static field <code>eINSTANCE</code>
     * @param classLoader the loader of that class
     */
    public MetamodelDescriptorImpl( final String namespaceURI,
                                    final String ePackageClassName,
                                    final ClassLoader classLoader ) {
        this.namespaceURI = namespaceURI;
        this.ePackageClass = new ExtensionDescriptorImpl(namespaceURI, ePackageClassName, classLoader);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    /**
     * @return the live list of the other namespace URIs (Strings) of the metamodel
     */
    public List getAlternateNamespaceURIs() {
        return alternateNamespaceURIs;
    }

    /**
     * @return the metamodel's EPackage, read from the <code>eINSTANCE</code> field of its class
     * @throws IllegalStateException if the class cannot be loaded or has no such field
     */
    public EPackage getEPackage() {
        // The class is loaded outside the try, so its own IllegalStateException keeps its
        // classNotFound message.
        Class cls = ePackageClass.loadClass();
        try {
            // getField finds only a public field, and get(null) reads it as static. Nothing is
            // cached: each call loads the class and reads the field again. A value that is not an
            // EPackage fails the cast, and that ClassCastException is wrapped like the other
            // failures.
            return (EPackage)cls.getField("eINSTANCE").get(null); //$NON-NLS-1$
        } catch (Exception err) {
            throw new IllegalStateException(ModelerCore.Util.getString("MetamodelDescriptorImpl.noPackage", cls.getName(), namespaceURI), err); //$NON-NLS-1$
        }
    }

    public String getExtensionID() {
        return extensionID;
    }

    public void setExtensionID( final String extensionID ) {
        this.extensionID = extensionID;
    }

    public void setDisplayName( final String displayName ) {
        this.displayName = displayName;
    }

    public void setFileExtension( final String fileExtension ) {
        this.fileExtension = fileExtension;
    }

    public void setProperties( final Properties properties ) {
        this.properties = properties;
    }

    public void addAlternateNamespaceURI( final String uri ) {
        // Duplicates are not checked. A URI added twice is listed twice.
        alternateNamespaceURIs.add(uri);
    }

    /**
     * @param modelType the name of a model type, such as "PHYSICAL", that models of this
     * metamodel may have
     */
    public void addAllowableModelType( final String modelType ) {
        // Duplicates are kept, and types stay in the order they were added.
        allowableModelTypes.add(modelType);
    }

    public void addRootClassDescriptor( final MetamodelRootClassDescriptorImpl descriptor ) {
        rootClassDescriptors.add(descriptor);
    }

    public void addAdapterFactoryClassLoader( final String className,
                                              final ClassLoader classLoader ) {
        // extensionID is read now, not when the factory is loaded. Call setExtensionID first.
        adapterFactoryClasses.add(new ExtensionDescriptorImpl(extensionID, className, classLoader));
    }

    /**
     * @param extensionPointId the id of the aspect extension point, such as
     * "com.brabelia.modeler.core.sqlAspect"
     * @param className the aspect factory class
     * @param classLoader the loader of that class
     */
    public void addAspectFactoryClassLoader( final String extensionPointId,
                                             final String className,
                                             final ClassLoader classLoader ) {
        // A list is created the first time an extension point is seen. Afterwards, factories for
        // that point are appended in the order they arrive.
        List factories = (List)aspectFactoryClasses.get(extensionPointId);
        if (factories == null) {
            factories = new ArrayList();
            aspectFactoryClasses.put(extensionPointId, factories);
        }
        // The id is the extension point id, not the metamodel's, so a load error names the aspect
        // point.
        factories.add(new ExtensionDescriptorImpl(extensionPointId, className, classLoader));
    }

    /**
     * @param name the initializer's name
     * @param description the initializer's description
     * @param className the initializer class, which prepares a new model of the metamodel
     * @param classLoader the loader of that class
     */
    public void addModelInitializer( final String name,
                                     final String description,
                                     final String className,
                                     final ClassLoader classLoader ) {
        // Initializers are kept in the order they were added. The name serves as the descriptor's
        // id.
        modelInitializers.add(new ModelInitializer(name, description, className, classLoader));
    }

    /**
     * A model initializer named by the metamodel extension.
     */
    private static final class ModelInitializer extends ExtensionDescriptorImpl {

        private final String description;

        ModelInitializer( final String name,
                          final String description,
                          final String className,
                          final ClassLoader classLoader ) {
            // The initializer's name is passed as the descriptor id, so load errors name the
            // initializer.
            super(name, className, classLoader);
            this.description = description;
        }
    }
}
