package com.brabelia.modeler.noplugin.relational.editors;

import com.brabelia.metamodels.relational.RelationalEntity;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Changes an object of a relational model held in a resource, marking the resource as modified.
 */
public class RelationalEObjectEditor {

    private final RelationalEntity entity;
    private final Resource resource;

    public RelationalEObjectEditor( RelationalEntity entity, Resource resource ) {
        this.entity = entity;
        this.resource = resource;
    }

    public void setNameInSource( String nameInSource ) {
        entity.setNameInSource(nameInSource);
        // Only marks the resource modified; the change reaches the file when the resource is
        // saved.
        resource.setModified(true);
    }
}
