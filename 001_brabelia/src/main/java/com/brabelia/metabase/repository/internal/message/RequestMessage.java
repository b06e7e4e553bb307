/*
 * A request that names a command class and carries its parameters. Instances are made through
 * MessageFactory, because the constructor is package-private.
 */
package com.brabelia.metabase.repository.internal.message;

import com.brabelia.metabase.repository.RepositoryParameters;

/**
 * A request to the directory service: run the named command with the parameters.
 */
public class RequestMessage extends AbstractMessage {

    private static final long serialVersionUID = 1L;

    private final String commandClassName;
    private final RepositoryParameters parameters;

    RequestMessage(String commandClassName, RepositoryParameters parameters) {
        this.commandClassName = commandClassName;
        this.parameters = parameters;
    }

    public String getCommandClassName() {
        return commandClassName;
    }

    public RepositoryParameters getParameters() {
        return parameters;
    }

    /**
     * Only the command name goes into the XML, with its markup characters escaped; the parameters
     * are not written. A null name becomes command="".
     */
    public String getXmlMessageString() {
        return "<request command=\"" + MessageUtil.escape(commandClassName) + "\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
