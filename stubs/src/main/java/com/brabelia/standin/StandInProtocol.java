/*
 * STAND-IN. Part of the stand-in database server (see StandInServer): the handler of one wire
 * protocol.
 */
package com.brabelia.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The handler of one wire protocol of the stand-in server. A protocol is added by writing its
 * subclass in this package and naming it in StandInServer.PROTOCOLS.
 */
public abstract class StandInProtocol {

    /**
     * Tells whether a connection whose first StandInServer.HEAD_LENGTH bytes are given speaks
     * this protocol.
     */
    public abstract boolean accepts(byte[] head);

    /**
     * Serves a connection until it ends: reads the login, checks it with
     * StandInServer.openDatabase, then answers the requests. The first bytes are still to be read
     * from in; the socket is closed when this returns.
     */
    public abstract void serve(StandInServer server, InputStream in, OutputStream out) throws IOException;
}
