package com.brabelia.common.config.api;

/**
 * The definition of one property of a component type.
 */
public interface ComponentTypeDefn {

    /**
     * @return the name of the property
     */
    String getName();

    /**
     * Holds the property's default value and whether the value is masked.
     */
    PropertyDefinition getPropertyDefinition();
}
