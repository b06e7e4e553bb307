/*
 * Holds the settings of one externalResource extension in plain fields that the setters fill one
 * by one, with no checks on the values; among its methods, only getPriority reads a value back.
 */
package com.brabelia.modeler.internal.core;

import com.brabelia.modeler.core.ExternalResourceDescriptor;

import java.util.Properties;

/**
 * Describes an externalResource extension: a resource, by name and URL, that models refer to
 * through its internal URI.
 */
public class ExternalResourceDescriptorImpl implements ExternalResourceDescriptor {

    private String pluginID;
    private String extensionID;
    private String resourceName;
    private String resourceUrl;
    private String internalUri;
    /**
     * Stays 0 until setPriority is called, and any int, including a negative one, is kept as
     * given.
     */
    private int priority;
    /**
     * Stores the caller's own object, so later changes to it show here; null until set.
     */
    private Properties properties;

    public int getPriority() {
        return priority;
    }

    public void setPriority( final int priority ) {
        this.priority = priority;
    }

    public void setPluginID( final String pluginID ) {
        this.pluginID = pluginID;
    }

    public void setExtensionID( final String extensionID ) {
        this.extensionID = extensionID;
    }

    public void setResourceName( final String resourceName ) {
        this.resourceName = resourceName;
    }

    public void setResourceUrl( final String resourceUrl ) {
        this.resourceUrl = resourceUrl;
    }

    public void setInternalUri( final String internalUri ) {
        this.internalUri = internalUri;
    }

    public void setProperties( final Properties properties ) {
        this.properties = properties;
    }
}
