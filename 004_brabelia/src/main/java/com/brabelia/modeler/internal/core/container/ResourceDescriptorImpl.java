package com.brabelia.modeler.internal.core.container;

import com.brabelia.modeler.internal.core.ExtensionDescriptorImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Describes a resourceFactory extension: the resource factory class and the file extensions and
 * URI protocols that a container creates its resources for.
 */
public class ResourceDescriptorImpl {

    private final String id;
    private final List extensions = new ArrayList();
    private final List protocols = new ArrayList();
    private ExtensionDescriptorImpl factoryClass;
    /**
     * Created on first use and then shared by every caller.
     */
    private Resource.Factory factory;

    /**
     * @param id the id of the extension
     */
    public ResourceDescriptorImpl( final String id ) {
        this.id = id;
    }

    /**
     * @return the live list of the file extensions (Strings) the factory serves
     */
    public List getExtensions() {
        return extensions;
    }

    /**
     * @return the live list of the URI protocols (Strings) the factory serves
     */
    public List getProtocols() {
        return protocols;
    }

    public void setResourceFactoryClass( final String className,
                                         final ClassLoader classLoader ) {
        // The extension id is passed on, so load errors name this extension. A factory that was
        // already created is kept: setting another class later does not replace it.
        this.factoryClass = new ExtensionDescriptorImpl(id, className, classLoader);
    }

    /**
     * @return the resource factory, created on the first call; null if the extension names no
     * factory class
     * @throws IllegalStateException if the factory class cannot be loaded or instantiated
     */
    public Resource.Factory getResourceFactory() {
        // If creation throws, factory stays null, so the next call tries again. A null
        // factoryClass makes every call return null.
        if (factory == null && factoryClass != null) {
            factory = (Resource.Factory)factoryClass.newInstance();
        }
        return factory;
    }
}
