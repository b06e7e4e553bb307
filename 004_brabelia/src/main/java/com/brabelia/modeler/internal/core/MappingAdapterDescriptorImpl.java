package com.brabelia.modeler.internal.core;

/**
 * Describes an eobjectMatcherFactory extension: the factory class that matches objects of two
 * models.
 */
public class MappingAdapterDescriptorImpl extends ExtensionDescriptorImpl {

    public MappingAdapterDescriptorImpl( final String id,
                                         final String className,
                                         final ClassLoader classLoader ) {
        // Adds nothing to ExtensionDescriptorImpl. The type marks which kind of factory class the
        // descriptor names.
        super(id, className, classLoader);
    }
}
