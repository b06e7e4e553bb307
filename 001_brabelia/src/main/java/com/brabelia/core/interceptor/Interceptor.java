package com.brabelia.core.interceptor;

/**
 * One step that a command passes through on its way to being run.
 */
public interface Interceptor {

    /**
     * Handles the command, or hands it on.
     */
    void invoke(Object command) throws Exception;
}
