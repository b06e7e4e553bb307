package com.brabelia.dqp.tools.mmshell.config;

/**
 * A property that the user may give a source of a source type.
 */
public class TypeProperty {

    private final String name;
    private final boolean masked;

    /**
     * @param name the name of the property
     * @param masked whether the value is a secret, never shown
     */
    public TypeProperty(String name, boolean masked) {
        this.name = name;
        // Set from the masked attribute of the mappings file; false when that attribute is absent.
        this.masked = masked;
    }

    public String getName() {
        return name;
    }

    public boolean isMasked() {
        return masked;
    }
}
