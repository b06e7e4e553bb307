package com.brabelia.common.config.api;

/**
 * A configuration of the server: the component types and components it is started with.
 */
public interface Configuration {

    /**
     * ID of the configuration that the server uses at its next start.
     */
    ConfigurationID NEXT_STARTUP_ID = new ConfigurationID("Next Startup"); //$NON-NLS-1$

    /**
     * @return the definition of the named service, or null if the configuration has none
     */
    ServiceComponentDefn getServiceComponentDefn(String name);
}
