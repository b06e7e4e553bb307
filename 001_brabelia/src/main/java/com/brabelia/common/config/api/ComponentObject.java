package com.brabelia.common.config.api;

import java.util.Properties;

/**
 * A configured component: a named set of properties.
 */
public interface ComponentObject {

    String getName();

    /**
     * @return a copy of the component's properties
     */
    Properties getProperties();
}
