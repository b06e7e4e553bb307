package com.brabelia.common.config.api;

import java.util.Properties;

/**
 * A connector of a given connector type, bound to one source by its property values.
 */
public interface ConnectorBinding {

    String getName();

    /**
     * The type whose property definitions and defaults apply to this binding.
     */
    ComponentTypeID getComponentTypeID();

    /**
     * @return the ID that models are routed to this binding by
     */
    String getRoutingUUID();

    /**
     * @return the value of the property, or null if it has none
     */
    String getProperty(String name);

    /**
     * @return a copy of the property values; changing it does not change the binding
     */
    Properties getProperties();
}
