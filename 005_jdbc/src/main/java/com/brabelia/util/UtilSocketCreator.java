package com.brabelia.util;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Opens the sockets of the drivers' connections.
 */
public class UtilSocketCreator {

    /**
     * Returns a socket connected to a host and port; the connection properties are given for
     * socket settings.
     */
    public static Socket getSocket(String host, int port, Properties props) throws IOException {
        Socket socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        return socket;
    }
}
