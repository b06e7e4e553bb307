/*
 * Pairs a numeric id with a host name, both fixed at construction, into one serializable
 * identifier.
 */
package com.brabelia.platform.vm.controller;

import java.io.Serializable;

/**
 * Identifies the VM a service runs in.
 */
public class VMControllerID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String hostName;

    public VMControllerID(long id, String hostName) {
        this.id = id;
        this.hostName = hostName;
    }
}
