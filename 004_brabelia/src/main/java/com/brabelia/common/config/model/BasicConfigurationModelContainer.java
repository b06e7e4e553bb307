/*
 * Indexes component types by full name for lookup, and for a type's ID builds the Properties of
 * its defaults from each definition's PropertyDefinition. An unknown ID gives an empty collection
 * or empty Properties, not null.
 */
package com.brabelia.common.config.model;

import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ComponentTypeDefn;
import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.ConfigurationModelContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The component types of one configuration, found by their full names.
 */
public class BasicConfigurationModelContainer implements ConfigurationModelContainer {

    /**
     * Keeps the types in the order the constructor was given them.
     */
    private final Map types = new LinkedHashMap();

    /**
     * @param componentTypes the {@link ComponentType}s of the configuration
     */
    public BasicConfigurationModelContainer(Collection componentTypes) {
        for (Iterator iter = componentTypes.iterator(); iter.hasNext();) {
            ComponentType type = (ComponentType)iter.next();
            // A second type with the same full name replaces the first, so the later one wins.
            types.put(type.getFullName(), type);
        }
    }

    public ComponentType getComponentType(String fullName) {
        return (ComponentType)types.get(fullName);
    }

    public Collection getAllComponentTypeDefinitions(ComponentTypeID typeID) {
        ComponentType type = getComponentType(typeID.getFullName());
        if (type == null) {
            // An unknown type ends up as empty Properties in getDefaultPropertyValues rather than
            // an exception.
            return Collections.EMPTY_LIST;
        }
        return type.getComponentTypeDefinitions();
    }

    public Properties getDefaultPropertyValues(ComponentTypeID typeID) {
        Properties defaults = new Properties();
        for (Iterator iter = getAllComponentTypeDefinitions(typeID).iterator(); iter.hasNext();) {
            ComponentTypeDefn defn = (ComponentTypeDefn)iter.next();
            String value = defn.getPropertyDefinition().getDefaultValue();
            // Properties cannot hold a null value, so a property with no default is left out. For
            // example, a "password" property with no default gets no key.
            if (value != null) {
                defaults.setProperty(defn.getName(), value);
            }
        }
        return defaults;
    }
}
