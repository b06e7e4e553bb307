package com.brabelia.common.application.basic;

import com.brabelia.common.application.exception.ApplicationInitializationException;

import java.util.Properties;

/**
 * The base of the applications (components) a service runs: it keeps the properties it was
 * initialized with.
 */
public abstract class BasicApplication {

    private Properties environment;

    /**
     * Until this runs, getEnvironment returns null. Subclasses that override it keep the
     * properties only by calling it.
     */
    public void initialize(Properties props) throws ApplicationInitializationException {
        this.environment = props;
    }

    protected Properties getEnvironment() {
        return environment;
    }
}
