/*
 * Wraps one long, fixed at construction, as a serializable service identifier.
 */
package com.brabelia.platform.service.api;

import java.io.Serializable;

/**
 * Identifies a running service.
 */
public class ServiceID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    public ServiceID(long id) {
        this.id = id;
    }
}
