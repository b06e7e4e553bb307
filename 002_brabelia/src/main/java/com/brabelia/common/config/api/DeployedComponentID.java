package com.brabelia.common.config.api;

import java.io.Serializable;

/**
 * Identifies the deployed configuration of a component.
 */
public class DeployedComponentID implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction and serialized with the ID.
     */
    private final String name;

    public DeployedComponentID(String name) {
        this.name = name;
    }
}
