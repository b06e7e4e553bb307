/*
 * Each createResource call returns a new MtkXmiResourceImpl for the given URI, and the factory
 * keeps no state between calls.
 */
package com.brabelia.modeler.internal.core.resource.xmi;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Creates {@link MtkXmiResourceImpl} model resources.
 */
public class MtkXmiResourceFactory extends ResourceFactoryImpl {

    public Resource createResource( final URI uri ) {
        return new MtkXmiResourceImpl(uri);
    }
}
