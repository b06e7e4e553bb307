package com.brabelia.common.comm;

import java.io.Serializable;

/**
 * The registry of a server's listeners that a service is handed at its start.
 */
public class ServerListenerRegistry implements Serializable {

    /**
     * Kept at 1; the class has no fields, so every serialized form is alike.
     */
    private static final long serialVersionUID = 1L;
}
