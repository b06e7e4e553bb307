package com.brabelia.util;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the sockets of the drivers' connections.
 */
public class UtilSocketCreator {

    /** The SSL connection could not be made. */
    static final int ERR_SSL = 1005;

    /**
     * Returns an SSL socket connected to a host and port (by the given factory, or when null the
     * default), limited to the given protocols; the handshake is done before it is returned. The
     * client's certificate, when the server requires one, comes from the factory's key store.
     */
    public static Socket getSSLSocket(String host, int port, SSLSocketFactory factory, boolean requiresClientAuth,
        String[] protocols, Properties props) throws UtilException {
        try {
            // A null factory means the JVM's default SSL factory.
            SSLSocket socket = (SSLSocket)(factory == null ? SSLSocketFactory.getDefault() : factory).createSocket(host, port);
            // An unknown protocol name makes setEnabledProtocols throw IllegalArgumentException,
            // which is reported like a failed connection.
            socket.setEnabledProtocols(protocols);
            // Handshaking here makes certificate and protocol failures surface now, not on the
            // first read or write.
            socket.startHandshake();
            return socket;
        } catch (IOException e) {
            throw new UtilException(ERR_SSL);
        } catch (IllegalArgumentException e) {
            throw new UtilException(ERR_SSL);
        }
    }

    /**
     * Returns a socket connected to a host and port; the connection properties are given for
     * socket settings.
     */
    public static Socket getSocket(String host, int port, Properties props) throws IOException {
        Socket socket = new Socket(host, port);
        // Disables Nagle's algorithm, so small protocol packets go out at once instead of being
        // held for coalescing.
        socket.setTcpNoDelay(true);
        return socket;
    }

    /**
     * Returns a socket connected to a host and port over SSL, with the JVM's default key and trust
     * stores.
     */
    public static Socket getSSLSocket(String host, int port, Properties props) throws IOException {
        // No handshake is started here; it happens on the socket's first read or write.
        return SSLSocketFactory.getDefault().createSocket(host, port);
    }
}
