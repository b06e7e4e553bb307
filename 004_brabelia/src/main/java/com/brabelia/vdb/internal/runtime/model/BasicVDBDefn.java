package com.brabelia.vdb.internal.runtime.model;

import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ConnectorBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The definition of a VDB (its ConfigurationInfo.def): its name, the connector types and
 * connector bindings of its sources, and which bindings each model is routed to.
 */
public class BasicVDBDefn {

    /**
     * The name, file name and description may stay null; nothing here checks them.
     */
    private String name;
    private String fileName;
    private String description;

    /** full name to ComponentType */
    private final Map connectorTypes = new HashMap();

    /** binding name to ConnectorBinding */
    private final Map connectorBindings = new HashMap();

    /** model name to the List of the routing ids of its bindings */
    private final Map modelToBindingMappings = new HashMap();

    /** the messages of what makes the definition invalid */
    private final List validityErrors = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @param fileName the name of the VDB file
     */
    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the connector types by their full names
     */
    public Map getConnectorTypes() {
        // This is the map itself, not a copy, so changes made through it change the definition.
        return connectorTypes;
    }

    /**
     * Adds the connector type under its full name, replacing any type of that name.
     */
    public void addConnectorType( ComponentType type ) {
        connectorTypes.put(type.getFullName(), type);
    }

    /**
     * @return the connector type with the full name, or null if there is none
     */
    public ComponentType getConnectorType( String fullName ) {
        return (ComponentType)connectorTypes.get(fullName);
    }

    /**
     * Adds the binding under the name, replacing any binding of that name. A binding is named
     * after the model it serves, so that model is routed to it.
     */
    public void addConnectorBinding( String bindingName,
                                     ConnectorBinding binding ) {
        // The model entry is replaced by a one-element list. Adding "Src" twice leaves only the
        // second binding's routing id under "Src".
        connectorBindings.put(bindingName, binding);
        List routings = new ArrayList();
        routings.add(binding.getRoutingUUID());
        modelToBindingMappings.put(bindingName, routings);
    }

    /**
     * @return the bindings by their names
     */
    public Map getConnectorBindings() {
        return connectorBindings;
    }

    /**
     * @return the binding with the name, or null if there is none
     */
    public ConnectorBinding getConnectorBindingByName( String bindingName ) {
        return (ConnectorBinding)connectorBindings.get(bindingName);
    }

    /**
     * @return the binding with the routing id, or null if there is none
     */
    public ConnectorBinding getConnectorBindingByRouting( String routingId ) {
        // This is a linear scan. If two bindings share a routing id, which one is returned depends
        // on the HashMap's order.
        for (Iterator iter = connectorBindings.values().iterator(); iter.hasNext();) {
            ConnectorBinding binding = (ConnectorBinding)iter.next();
            if (binding.getRoutingUUID().equals(routingId)) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Only the binding goes. The model's entry in modelToBindingMappings stays until
     * removeModelInfo is called.
     */
    public void removeConnectorBinding( String bindingName ) {
        connectorBindings.remove(bindingName);
    }

    /**
     * @return the model names mapped to the Lists of the routing ids of their bindings
     */
    public Map getModelToBindingMappings() {
        // This is the live map. Each value is a List of routing ids, not of bindings.
        return modelToBindingMappings;
    }

    /**
     * Removes what the definition holds on the model.
     */
    public void removeModelInfo( String modelName ) {
        modelToBindingMappings.remove(modelName);
    }

    /**
     * Records what makes the definition invalid.
     */
    public void addValidityError( String message ) {
        validityErrors.add(message);
    }

    public boolean doesVDBHaveValidityError() {
        return !validityErrors.isEmpty();
    }

    /**
     * @return the messages of what makes the definition invalid; empty if it is valid
     */
    public String[] getVDBValidityErrors() {
        // This returns a new array, so errors added later do not show in it.
        return (String[])validityErrors.toArray(new String[validityErrors.size()]);
    }

}
