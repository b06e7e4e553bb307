package com.brabelia.metabase.repository.internal.message;

import com.brabelia.metabase.repository.RepositoryParameters;

/**
 * Makes the messages of the directory service.
 */
public final class MessageFactory {

    /**
     * No instances; only the static factories.
     */
    private MessageFactory() {
    }

    /**
     * @param commandClassName the repository command (an AbstractJdbcCommand) the request runs
     */
    public static RequestMessage createRequest(String commandClassName, RepositoryParameters parameters) {
        return new RequestMessage(commandClassName, parameters);
    }

    /**
     * Uses the binary class name, so a nested command class is named with a '$'.
     */
    public static RequestMessage createRequest(Class commandClass, RepositoryParameters parameters) {
        return createRequest(commandClass.getName(), parameters);
    }
}
