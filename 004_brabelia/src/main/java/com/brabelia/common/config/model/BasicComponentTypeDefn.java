/*
 * Pairs a property's name with its PropertyDefinition, as one entry of a component type's
 * definitions. BasicConfigurationModelContainer reads the default value through it, and both
 * fields keep the references they were given.
 */
package com.brabelia.common.config.model;

import com.brabelia.common.config.api.ComponentTypeDefn;
import com.brabelia.common.config.api.PropertyDefinition;

/**
 * The definition of one property of a component type.
 */
public class BasicComponentTypeDefn implements ComponentTypeDefn {

    private final String name;
    private final PropertyDefinition propertyDefinition;

    public BasicComponentTypeDefn(String name, PropertyDefinition propertyDefinition) {
        this.name = name;
        this.propertyDefinition = propertyDefinition;
    }

    public String getName() {
        return name;
    }

    public PropertyDefinition getPropertyDefinition() {
        return propertyDefinition;
    }
}
