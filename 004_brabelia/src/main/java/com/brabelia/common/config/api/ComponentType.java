package com.brabelia.common.config.api;

import java.util.Collection;

/**
 * A type of component, such as a connector type, with the definitions of the properties its
 * components have.
 */
public interface ComponentType {

    /**
     * The key a ConfigurationModelContainer finds the type by.
     */
    String getFullName();

    ComponentTypeID getID();

    /**
     * @return the {@link ComponentTypeDefn}s of the type
     */
    Collection getComponentTypeDefinitions();
}
