package com.brabelia.modeler.internal.core.container;

import com.brabelia.core.id.ObjectIDFactory;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.core.types.DatatypeManager;

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * The {@link Container} of ModelerCore. It also holds the factory that gives every new model
 * object created in any container its ID.
 */
public class ContainerImpl extends ResourceSetImpl implements Container {

    /**
     * Static, so it is shared by all containers. MtkXmiResourceImpl reads it each time an object
     * is attached and each time it decides whether to use IDs.
     */
    private static ObjectIDFactory objectIDFactory;

    private final String name;
    /**
     * Null until setDatatypeManager is called, as Container.getDatatypeManager allows.
     */
    private DatatypeManager datatypeManager;

    /**
     * Sets the factory whose IDs new model objects get (as their xmi:id) when they are added to a
     * model in a container.
     * @param factory the factory; null to give new objects no ID
     */
    public static void setObjectIDFactory( final ObjectIDFactory factory ) {
        // Resources read the field at each use, so a change also applies to models that are
        // already open.
        objectIDFactory = factory;
    }

    /**
     * @return the factory set by {@link #setObjectIDFactory}, or null
     */
    public static ObjectIDFactory getObjectIDFactory() {
        return objectIDFactory;
    }

    /**
     * @param name the name of the container
     */
    public ContainerImpl( final String name ) {
        // The name is used only by toString.
        this.name = name;
    }

    public DatatypeManager getDatatypeManager() {
        return datatypeManager;
    }

    public void setDatatypeManager( final DatatypeManager datatypeManager ) {
        this.datatypeManager = datatypeManager;
    }

    public String toString() {
        return name;
    }
}
