package com.brabelia.common.config.model;

import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ComponentTypeID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A component type with its property definitions, in the order they were given.
 */
public class BasicComponentType implements ComponentType {

    private final ComponentTypeID id;
    private final List definitions;

    /**
     * @param id the ID of the type
     * @param definitions the {@link com.brabelia.common.config.api.ComponentTypeDefn}s of the type
     */
    public BasicComponentType(ComponentTypeID id, Collection definitions) {
        this.id = id;
        // Copied, then wrapped. Later changes to the given collection do not show here, callers
        // cannot change the list, and the given order is kept.
        this.definitions = Collections.unmodifiableList(new ArrayList(definitions));
    }

    public String getFullName() {
        return id.getFullName();
    }

    public ComponentTypeID getID() {
        return id;
    }

    public Collection getComponentTypeDefinitions() {
        return definitions;
    }
}
