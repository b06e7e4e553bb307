package com.brabelia.modeler.internal.core;

import com.brabelia.modeler.core.ModelerCore;

/**
 * Describes one extension that names a class: the extension's id, the class name and the class
 * loader to load it with.
 */
public class ExtensionDescriptorImpl {

    private final String id;
    private final String className;
    private final ClassLoader classLoader;

    /**
     * @param id the id of the extension
     * @param className the name of the class the extension names
     * @param classLoader the loader of that class
     */
    public ExtensionDescriptorImpl( final String id,
                                    final String className,
                                    final ClassLoader classLoader ) {
        this.id = id;
        this.className = className;
        this.classLoader = classLoader;
    }

    /**
     * Loads the named class.
     * @return the class
     * @throws IllegalStateException if the class cannot be loaded
     */
    public Class loadClass() {
        try {
            // The extension's own loader is used rather than this class's, because the named class
            // may be visible only to that loader.
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException err) {
            // The checked ClassNotFoundException becomes an unchecked IllegalStateException whose
            // message names both the class and the extension id.
            throw new IllegalStateException(ModelerCore.Util.getString("ExtensionDescriptorImpl.classNotFound", className, id), err); //$NON-NLS-1$
        }
    }

    /**
     * Creates an instance of the named class through its public no-argument constructor.
     * @return the new instance
     * @throws IllegalStateException if the class cannot be loaded or instantiated
     */
    public Object newInstance() {
        // This call is outside the try. Otherwise its IllegalStateException would be caught below
        // and its classNotFound message replaced.
        Class cls = loadClass();
        try {
            // getConstructor finds only a public no-argument constructor. Any exception, including
            // one thrown by the constructor itself, becomes an IllegalStateException.
            return cls.getConstructor().newInstance();
        } catch (Exception err) {
            throw new IllegalStateException(ModelerCore.Util.getString("ExtensionDescriptorImpl.cannotInstantiate", className, id), err); //$NON-NLS-1$
        }
    }
}
