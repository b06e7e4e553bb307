package com.brabelia.modeler.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Walks a resource, top down, handing the resource and its objects to a {@link ModelVisitor}.
 */
public class ModelVisitorProcessor {

    /** Visit the resource only. */
    public static final int DEPTH_ZERO = 0;

    /** Visit the resource and its root objects. */
    public static final int DEPTH_ONE = 1;

    /** Visit the resource and every object it contains. */
    public static final int DEPTH_INFINITE = 2;

    private final ModelVisitor visitor;

    public ModelVisitorProcessor( ModelVisitor visitor ) {
        this.visitor = visitor;
    }

    /**
     * @param depth one of {@link #DEPTH_ZERO}, {@link #DEPTH_ONE} and {@link #DEPTH_INFINITE}
     */
    public void walk( Resource resource, int depth ) {
        // The resource is always visited. Any depth other than DEPTH_ZERO then goes on to visit
        // its roots.
        if (visitor.visit(resource) && depth != DEPTH_ZERO) {
            walk(resource.getContents(), depth);
        }
    }

    private void walk( List objects, int depth ) {
        // a copy, so that the visitor may change the contents it is handed
        for (Iterator iter = new ArrayList(objects).iterator(); iter.hasNext();) {
            EObject object = (EObject)iter.next();
            // Only DEPTH_INFINITE descends. A false return prunes this object's contents, but its
            // siblings are still visited.
            if (visitor.visit(object) && depth == DEPTH_INFINITE) {
                // eContents holds contained objects only, so cross references are not followed.
                walk(object.eContents(), depth);
            }
        }
    }
}
