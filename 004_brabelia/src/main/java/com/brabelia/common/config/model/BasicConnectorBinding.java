/*
 * Holds a connector binding's name, type, routing ID and property values. The Properties are
 * copied in the constructor and in getProperties, so no caller can change the values after the
 * binding is made.
 */
package com.brabelia.common.config.model;

import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.ConnectorBinding;

import java.util.Properties;

/**
 * A connector binding. It is not changed once made: {@link BasicConfigurationObjectEditor} makes
 * changed copies.
 */
public class BasicConnectorBinding implements ConnectorBinding {

    private final String name;
    private final ComponentTypeID typeID;
    private final String routingUUID;
    private final Properties properties;

    public BasicConnectorBinding(String name, ComponentTypeID typeID, String routingUUID, Properties properties) {
        this.name = name;
        this.typeID = typeID;
        this.routingUUID = routingUUID;
        // A copy, so that later changes to the caller's Properties do not reach this binding.
        this.properties = new Properties();
        this.properties.putAll(properties);
    }

    public String getName() {
        return name;
    }

    public ComponentTypeID getComponentTypeID() {
        return typeID;
    }

    public String getRoutingUUID() {
        return routingUUID;
    }

    public String getProperty(String propertyName) {
        return properties.getProperty(propertyName);
    }

    public Properties getProperties() {
        // A copy, so that the ADD mode of BasicConfigurationObjectEditor can put new values on it
        // while this binding stays as it is.
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
