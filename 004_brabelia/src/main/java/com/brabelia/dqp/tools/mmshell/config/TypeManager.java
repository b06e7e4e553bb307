package com.brabelia.dqp.tools.mmshell.config;

import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ConfigurationModelContainer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Finds source types and the connector types they map to.
 */
public class TypeManager {

    private final ConfigurationModelContainer configCtnr;
    private final List types;

    /**
     * @param configCtnr the configuration holding the connector types
     * @param types the {@link SourceType}s
     */
    public TypeManager(ConfigurationModelContainer configCtnr, List types) {
        this.configCtnr = configCtnr;
        // The list is kept as given, so lookups follow its order and the first match wins.
        this.types = types;
    }

    /**
     * @return the source type of this name, ignoring case, or null if there is none
     */
    public SourceType findByName(String type) {
        for (Iterator iter = types.iterator(); iter.hasNext();) {
            SourceType sourceType = (SourceType)iter.next();
            // Matching ignores case; a null type never matches, since equalsIgnoreCase(null) is
            // false.
            if (sourceType.getName().equalsIgnoreCase(type)) {
                return sourceType;
            }
        }
        return null;
    }

    /**
     * @param type the name of a source type, ignoring case
     * @return the connector type the source type maps to, or null if either is unknown
     */
    public ComponentType getConnectorType(String type) {
        SourceType sourceType = findByName(type);
        if (sourceType == null) {
            return null;
        }
        // The full connector type name from the mapping is used exactly as written.
        return configCtnr.getComponentType(sourceType.getConnectorType());
    }

    /**
     * @param fullName the full name of a connector type
     * @return the name of the first source type that maps to it, or null if none does
     */
    public String findByConnectorType(String fullName) {
        for (Iterator iter = types.iterator(); iter.hasNext();) {
            SourceType sourceType = (SourceType)iter.next();
            // Unlike findByName, this match is case-sensitive. Several source types may share one
            // connector type; only the first one's name is returned.
            if (sourceType.getConnectorType().equals(fullName)) {
                return sourceType.getName();
            }
        }
        return null;
    }

    /**
     * @param driver a JDBC driver
     * @return the first source type with that driver, or null if none has it
     */
    public SourceType findByDriverType(String driver) {
        for (Iterator iter = types.iterator(); iter.hasNext();) {
            SourceType sourceType = (SourceType)iter.next();
            // The driver class name must match exactly, including case.
            if (sourceType.getDriver().equals(driver)) {
                return sourceType;
            }
        }
        return null;
    }

    /**
     * @param type the name of a source type, ignoring case
     * @return its {@link TypeProperty}s; empty for an unknown type
     */
    public List getProperties(String type) {
        SourceType sourceType = findByName(type);
        if (sourceType == null) {
            // The shared immutable empty list; adding to it throws.
            return Collections.EMPTY_LIST;
        }
        return sourceType.getProperties();
    }
}
