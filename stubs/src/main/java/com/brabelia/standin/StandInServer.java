/*
 * STAND-IN. The database servers that the DB2, Sybase and Informix drivers speak to can't be had
 * here (see PLAN.md, "Database wire protocols and servers"). This is one small server standing in
 * for them: it listens on a loopback port, tells each connection's protocol from its first bytes
 * and hands it to that protocol's handler, which runs the client's SQL on an in-process H2
 * database named by the connection's database name. The login is checked against the user and
 * password given at start.
 */
package com.brabelia.standin;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The stand-in database server. Start: {@code java com.brabelia.standin.StandInServer <port>
 * <user> <password>}; port 0 takes a free port. In a program or test: {@code new
 * StandInServer(0, user, password).start()}, then {@link #getPort()} and {@link #stop()}.
 */
public class StandInServer {

    /** The protocols served, one line each. */
    private static final StandInProtocol[] PROTOCOLS = {
        new InformixProtocol(),
        new DRDAProtocol(),
        new SybaseProtocol(),
    };

    /** How many bytes a protocol sees to tell its connections. */
    public static final int HEAD_LENGTH = 4;

    /** The SQL state and code of a refused login. */
    public static final String LOGIN_FAILED = "28000"; //$NON-NLS-1$
    /** The SQL state of a database that can't be opened. */
    public static final String NO_DATABASE = "3D000"; //$NON-NLS-1$

    private static int servers;

    private ServerSocket listener;
    private String user;
    private String password;
    private String databasePrefix;

    public StandInServer(int port, String user, String password) throws IOException {
        // Only loopback clients can connect, unlike a real database server.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.user = user;
        this.password = password;
        synchronized (StandInServer.class) {
            databasePrefix = "jdbc:h2:mem:standin" + ++servers + '_'; //$NON-NLS-1$
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java " + StandInServer.class.getName() + " <port> <user> <password>"); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in database server listening on " + server.listener.getInetAddress().getHostAddress() + ':' + server.getPort()); //$NON-NLS-1$
        server.run();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /**
     * Accepts connections in a background thread until stop.
     */
    public StandInServer start() {
        Thread thread = new Thread(this::run, "stand-in server " + getPort()); //$NON-NLS-1$
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        listener.close();
    }

    private void run() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread thread = new Thread(() -> serve(socket), "stand-in session " + socket.getPort()); //$NON-NLS-1$
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // the listener was closed, or the connection was lost before it was served
            }
        }
    }

    /**
     * Serves one connection with the protocol that recognizes its first bytes.
     */
    private void serve(Socket socket) {
        try {
            PushbackInputStream in = new PushbackInputStream(socket.getInputStream(), HEAD_LENGTH);
            byte[] head = new byte[HEAD_LENGTH];
            int n = 0;
            while (n < HEAD_LENGTH) {
                int read = in.read(head, n, HEAD_LENGTH - n);
                if (read < 0) {
                    return;
                }
                n += read;
            }
            in.unread(head);
            for (int i = 0; i < PROTOCOLS.length; i++) {
                if (PROTOCOLS[i].accepts(head)) {
                    PROTOCOLS[i].serve(this, in, socket.getOutputStream());
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /**
     * Checks the login and opens the H2 database of the given name for a session, with the H2
     * settings the protocol asks for (e.g. ";DATABASE_TO_LOWER=TRUE"). A database is created on
     * first use and lives as long as the server's program; each protocol has its own databases.
     * Throws SQLException with state LOGIN_FAILED or NO_DATABASE.
     */
    public Connection openDatabase(StandInProtocol protocol, String user, String password, String database, String settings) throws SQLException {
        if (!this.user.equals(user) || !this.password.equals(password)) {
            throw new SQLException("Login failed for user " + user + '.', LOGIN_FAILED, 28000); //$NON-NLS-1$
        }
        if (database == null || !database.matches("\\w+")) { //$NON-NLS-1$
            throw new SQLException("No database named '" + database + "' can be opened.", NO_DATABASE, 3000); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String name = protocol.getClass().getSimpleName() + '_' + database;
        // A database is made on first use here, where a real server refuses a name it lacks.
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, until
        // the program ends.
        return DriverManager.getConnection(databasePrefix + name + ";DB_CLOSE_DELAY=-1" + settings, "sa", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
