/*
 * Wraps one name string as an identifier that cannot change after construction.
 */
package com.brabelia.common.config.api;

/**
 * Identifies one configuration by its name.
 */
public class ConfigurationID {

    private final String fullName;

    public ConfigurationID(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Gives the same text as getFullName, so the ID prints as its name.
     */
    public String toString() {
        return fullName;
    }
}
