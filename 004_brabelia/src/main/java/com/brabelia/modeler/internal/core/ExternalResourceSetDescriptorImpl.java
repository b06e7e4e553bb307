package com.brabelia.modeler.internal.core;

import java.util.Properties;

/**
 * Describes an externalResourceSet extension: the class of a resource set outside the container
 * whose resources models may refer to, and the extension's properties.
 */
public class ExternalResourceSetDescriptorImpl extends ExtensionDescriptorImpl {

    private Properties properties;

    /**
     * @param id the id of the extension
     * @param className the name of the resource set class; null if the extension names none
     * @param classLoader the loader of that class
     */
    public ExternalResourceSetDescriptorImpl( final String id,
                                              final String className,
                                              final ClassLoader classLoader ) {
        // A null class name is stored as given. It is used only when loadClass or newInstance is
        // called.
        super(id, className, classLoader);
    }

    /**
     * @param properties the extension's properties; null if it has none
     */
    public void setProperties( final Properties properties ) {
        // The given object is held as it is, not copied. A later call replaces it.
        this.properties = properties;
    }
}
