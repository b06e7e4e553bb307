package com.brabelia.common.config.api;

import java.util.Collection;
import java.util.Properties;

/**
 * The component types of one configuration.
 */
public interface ConfigurationModelContainer {

    /**
     * @return the type with this full name, or null if there is none
     */
    ComponentType getComponentType(String fullName);

    /**
     * @return the {@link ComponentTypeDefn}s of the type; empty for an unknown type
     */
    Collection getAllComponentTypeDefinitions(ComponentTypeID typeID);

    /**
     * @return the default value of each property of the type that has one; empty for an unknown
     * type
     */
    Properties getDefaultPropertyValues(ComponentTypeID typeID);
}
