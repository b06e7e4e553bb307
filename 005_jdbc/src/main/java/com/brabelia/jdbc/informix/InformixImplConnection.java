package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.base.BaseImplStatement;
import com.brabelia.jdbc.base.BaseLocalMessages;
import com.brabelia.jdbc.base.BaseSQL;
import com.brabelia.jdbc.informix.sqli.InformixSQLICommunication;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilSocketCreator;
import com.brabelia.util.UtilTransliterator;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The Informix-specific part of a connection: it logs in over the SQLI protocol on a socket to
 * the server, runs the statements, and keeps the transaction and session settings. With
 * auto-commit off a transaction is always open: BEGIN WORK starts it, and each commit or rollback
 * begins the next.
 */
public class InformixImplConnection extends BaseImplConnection {

    /**
     * The SQLState of a connection that could not be made.
     */
    private static final String CONNECTION_FAILED = "08001"; //$NON-NLS-1$
    /** The code set of the strings on the wire when codePageOverride is not set. */
    private static final String DEFAULT_CODE_SET = "UTF-8"; //$NON-NLS-1$
    /** The Informix isolation names, by java.sql.Connection level (1, 2, 4, 8). */
    private static final String[] ISOLATION_NAMES = {"DIRTY READ", "COMMITTED READ", null, //$NON-NLS-1$ //$NON-NLS-2$
        "CURSOR STABILITY", null, null, null, "REPEATABLE READ"}; //$NON-NLS-1$ //$NON-NLS-2$

    public InformixConnection connection;
    public InformixSQLICommunication comm;

    private String database;
    /**
     * The level is kept only here. It starts as read committed and changes only when SET ISOLATION
     * succeeds.
     */
    private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    private int nextStatementId;

    public InformixImplConnection(InformixConnection connection) {
        this.connection = connection;
    }

    /**
     * Checks the required properties, opens the socket to serverName:portNumber and logs in to
     * informixServer with the user, password and databaseName.
     */
    public void open() throws SQLException {
        String user = getRequired("user"); //$NON-NLS-1$
        String password = getRequired("password"); //$NON-NLS-1$
        String server = getRequired("informixServer"); //$NON-NLS-1$
        // databaseName is optional and may be null.
        database = connectProps.get("databaseName"); //$NON-NLS-1$
        String codeSet = connectProps.get("codePageOverride"); //$NON-NLS-1$
        if (codeSet == null || codeSet.length() == 0) {
            codeSet = DEFAULT_CODE_SET;
        }
        quotingChar = '\'';
        try {
            UtilTransliterator transliterator = UtilTransliterator.GetNewTransliterator(codeSet);
            // A missing or non-numeric portNumber fails in parseInt, and the catch of Exception
            // reports it as a failed connection.
            Socket socket = UtilSocketCreator.getSocket(connectProps.get("serverName"), //$NON-NLS-1$
                Integer.parseInt(connectProps.get("portNumber")), connectProps.getProperties()); //$NON-NLS-1$
            comm = new InformixSQLICommunication(socket, this, transliterator);
        } catch (UtilException e) {
            throw exceptions.getException(e, CONNECTION_FAILED);
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            throw exceptions.getException(BaseLocalMessages.ERR_CONNECTION_FAILED, new String[] {String.valueOf(e.getMessage())}, CONNECTION_FAILED);
        }
        try {
            comm.login(user, password, server, database, codeSet);
        } catch (SQLException e) {
            // A failed login keeps the server's error code and SQLState.
            throw exceptions.getException(e, e.getErrorCode(), BaseLocalMessages.ERR_CONNECTION_FAILED, e.getSQLState());
        }
    }

    private String getRequired(String name) throws SQLException {
        String value = connectProps.get(name);
        if (value == null || value.length() == 0) {
            throw exceptions.getException(InformixLocalMessages.REQUIRED_PROPERTY, new String[] {name}, CONNECTION_FAILED);
        }
        return value;
    }

    /**
     * Ends the session; a transaction still open is rolled back by the server.
     */
    public void close() throws SQLException {
        comm.close();
    }

    protected BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Ids start at 1 and are never reused on the connection, including for the statements that
        // executeSQL makes.
        return new InformixImplStatement(this, ++nextStatementId);
    }

    protected void startManualTransactionMode() throws SQLException {
        // Turning auto-commit off opens a transaction at once.
        comm.beginWork();
    }

    protected void stopManualTransactionMode() throws SQLException {
        // Turning auto-commit on commits the open transaction.
        comm.commitWork();
    }

    protected void commitTransaction() throws SQLException {
        // The next transaction begins at once, so one is always open while auto-commit is off.
        comm.commitWork();
        comm.beginWork();
    }

    protected void rollbackTransaction() throws SQLException {
        comm.rollbackWork();
        comm.beginWork();
    }

    protected void setSavepoint(String savepointName) throws SQLException {
        // The name goes into the SQL text as given.
        executeSQL("SAVEPOINT " + savepointName); //$NON-NLS-1$
    }

    protected void rollbackTransaction(String savepointName) throws SQLException {
        executeSQL("ROLLBACK TO SAVEPOINT " + savepointName); //$NON-NLS-1$
    }

    /**
     * The catalog is the database the connection was opened on.
     */
    protected String getCatalog() throws SQLException {
        return database;
    }

    protected int getTransactionIsolation() throws SQLException {
        return isolationLevel;
    }

    protected void setTransactionIsolation(int level) throws SQLException {
        // Level n reads ISOLATION_NAMES[n - 1]. E.g. 4 (TRANSACTION_REPEATABLE_READ) gives CURSOR
        // STABILITY and 8 (TRANSACTION_SERIALIZABLE) gives REPEATABLE READ. Levels 0, 3, 5 to 7
        // and above 8 have no name and fail.
        String name = level > 0 && level <= ISOLATION_NAMES.length ? ISOLATION_NAMES[level - 1] : null;
        if (name == null) {
            throw exceptions.getException(InformixLocalMessages.UNSUPPORTED_ISOLATION, new String[] {Integer.toString(level)});
        }
        executeSQL("SET ISOLATION TO " + name); //$NON-NLS-1$
        // The level is set only after the statement succeeds, so a failure keeps the old level.
        isolationLevel = level;
    }

    /**
     * The server keeps no client information: the values are kept by the connection as given.
     */
    protected String setClientApplicationName(String applicationName) throws SQLException {
        return applicationName;
    }

    protected String setClientHostName(String hostName) throws SQLException {
        return hostName;
    }

    protected String setClientUser(String user) throws SQLException {
        return user;
    }

    /**
     * Runs one statement on a statement of its own, which is closed even when it fails.
     */
    private void executeSQL(String sql) throws SQLException {
        BaseImplStatement implStatement = createImplStatement(0, 0);
        implStatement.setup(this, warnings);
        implStatement.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
        try {
            implStatement.execute();
            implStatement.getNextResultType();
        } finally {
            implStatement.close();
        }
    }
}
