package com.brabelia.common.config.api;

/**
 * How a property is given a value: its default, and whether the value is masked (a secret such as a
 * password, stored encrypted and never shown).
 */
public class PropertyDefinition {

    private final String defaultValue;
    /**
     * False unless given. The configuration file sets it only by masked="true", with case ignored.
     */
    private final boolean masked;

    /**
     * @param defaultValue the default value, or null if there is none
     * @param masked whether the value is a secret
     */
    public PropertyDefinition(String defaultValue, boolean masked) {
        this.defaultValue = defaultValue;
        this.masked = masked;
    }

    /**
     * @return the default value, or null if there is none
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * A masked value is a secret, such as a password.
     */
    public boolean isMasked() {
        return masked;
    }
}
