package com.brabelia.common.config.model;

import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.ConfigurationID;
import com.brabelia.common.config.api.ConnectorBinding;

import java.util.Properties;
import java.util.UUID;

/**
 * Makes and changes configuration objects. Objects are not changed in place: each change returns a
 * changed copy.
 */
public class BasicConfigurationObjectEditor {

    /** {@link #modifyProperties} mode: the given properties are put over the object's own */
    public static final int ADD = 0;

    /** {@link #modifyProperties} mode: the given properties replace all of the object's own */
    public static final int SET = 1;

    public BasicConfigurationObjectEditor() {
    }

    /**
     * @param createActions whether the editor is to record its changes as actions for a
     * configuration to replay. The objects edited here are kept in a VDB definition, not in a
     * configuration, so nothing is recorded either way.
     */
    public BasicConfigurationObjectEditor(boolean createActions) {
    }

    /**
     * Makes a connector binding with no property values.
     * @param configID the configuration the binding is made for
     * @param typeID the connector type
     * @param name the name of the binding
     * @param routingUUID the ID models are routed to the binding by; null for a new random one
     * @return the new binding
     */
    public ConnectorBinding createConnectorComponent(ConfigurationID configID, ComponentTypeID typeID, String name, String routingUUID) {
        // With null, every binding gets its own new random routing ID.
        String routing = (routingUUID == null ? UUID.randomUUID().toString() : routingUUID);
        return new BasicConnectorBinding(name, typeID, routing, new Properties());
    }

    /**
     * @param binding the binding to change
     * @param props the property values
     * @param mode {@link #ADD} or {@link #SET}
     * @return a copy of the binding with the changed property values
     * @throws IllegalArgumentException for another mode
     */
    public ConnectorBinding modifyProperties(ConnectorBinding binding, Properties props, int mode) {
        Properties values;
        if (mode == ADD) {
            // getProperties returns a copy, so the given binding is not changed. The given values
            // win on duplicate keys.
            values = binding.getProperties();
            values.putAll(props);
        } else if (mode == SET) {
            // Taken as given; the new binding copies it, so later changes to props do not reach
            // the binding.
            values = props;
        } else {
            throw new IllegalArgumentException("Unknown mode " + mode); //$NON-NLS-1$
        }
        // Name, type and routing ID are carried over unchanged; only the property values differ.
        return new BasicConnectorBinding(binding.getName(), binding.getComponentTypeID(), binding.getRoutingUUID(), values);
    }
}
