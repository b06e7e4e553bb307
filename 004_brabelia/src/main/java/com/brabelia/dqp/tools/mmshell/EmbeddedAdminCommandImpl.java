package com.brabelia.dqp.tools.mmshell;

/**
 * Base class for the VDB commands that also work through the embedded server's admin API, which
 * they reach through the shell's {@link EmbeddedAdminContext}.
 */
public abstract class EmbeddedAdminCommandImpl extends VDBCommandImpl {

    /**
     * Protected, so only subclasses can construct it. It adds nothing to VDBCommandImpl.
     */
    protected EmbeddedAdminCommandImpl() {
        super();
    }
}
