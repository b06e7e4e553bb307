package com.brabelia.modeler.core.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Visits the resource and the objects of a model, as a {@link ModelVisitorProcessor} walks it.
 */
public interface ModelVisitor {

    /**
     * @return true if the contents of <code>object</code> are to be visited too
     */
    boolean visit( EObject object );

    /**
     * @return true if the root objects of <code>resource</code> are to be visited too
     */
    boolean visit( Resource resource );
}
