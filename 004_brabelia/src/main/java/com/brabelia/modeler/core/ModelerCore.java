package com.brabelia.modeler.core;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.util.PluginUtilImpl;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.internal.core.Configuration;
import com.brabelia.modeler.internal.core.ModelEditorImpl;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.container.ResourceDescriptorImpl;
import com.brabelia.modeler.internal.core.metamodel.MetamodelDescriptorImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * The entry point of the modeler core: its configuration of extensions, its model editor, and the
 * containers that models are created and loaded in.
 */
public class ModelerCore {

    public static final String PLUGIN_ID = "com.brabelia.modeler.core"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = PLUGIN_ID + ".i18n"; //$NON-NLS-1$

    /**
     * The bundle is loaded when the class initializes; a missing bundle makes the class fail to
     * load.
     */
    public static final PluginUtil Util = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));

    /**
     * One configuration and one editor per class loader, shared by every container.
     */
    private static final Configuration CONFIGURATION = new Configuration();

    private static final ModelEditor MODEL_EDITOR = new ModelEditorImpl();

    /**
     * @return the configuration whose descriptor lists the plugins' extensions fill
     */
    public static Configuration getConfiguration() {
        return CONFIGURATION;
    }

    public static ModelEditor getModelEditor() {
        return MODEL_EDITOR;
    }

    /**
     * Creates an empty container that creates resources through the configured resource factories,
     * by file extension and by URI protocol, and reads models with the configured metamodels,
     * registered under their namespace URIs.
     * @param name the name of the container
     * @return the new container
     * @throws IllegalStateException if a configured factory or metamodel class cannot be loaded
     */
    public static Container createContainer( final String name ) {
        ContainerImpl container = new ContainerImpl(name);
        // These are the container's own registry maps, filled in place.
        Map byExtension = container.getResourceFactoryRegistry().getExtensionToFactoryMap();
        Map byProtocol = container.getResourceFactoryRegistry().getProtocolToFactoryMap();
        // Descriptors are applied in list order. An extension or protocol named by two descriptors
        // ends up with the later one's factory.
        for (Iterator iter = CONFIGURATION.getResourceDescriptors().iterator(); iter.hasNext();) {
            ResourceDescriptorImpl descriptor = (ResourceDescriptorImpl)iter.next();
            // One factory per descriptor, shared by all of its extensions and protocols.
            Resource.Factory factory = descriptor.getResourceFactory();
            for (Iterator exts = descriptor.getExtensions().iterator(); exts.hasNext();) {
                byExtension.put(exts.next(), factory);
            }
            for (Iterator protocols = descriptor.getProtocols().iterator(); protocols.hasNext();) {
                byProtocol.put(protocols.next(), factory);
            }
        }
        EPackage.Registry packages = container.getPackageRegistry();
        for (Iterator iter = CONFIGURATION.getMetamodelDescriptors().iterator(); iter.hasNext();) {
            MetamodelDescriptorImpl descriptor = (MetamodelDescriptorImpl)iter.next();
            EPackage pkg = descriptor.getEPackage();
            // The package is registered under its namespace URI and every alternate one, so a
            // model that names any of them finds the same package. A URI shared by two descriptors
            // keeps the later one's package.
            packages.put(descriptor.getNamespaceURI(), pkg);
            for (Iterator uris = descriptor.getAlternateNamespaceURIs().iterator(); uris.hasNext();) {
                packages.put((String)uris.next(), pkg);
            }
        }
        return container;
    }
}
