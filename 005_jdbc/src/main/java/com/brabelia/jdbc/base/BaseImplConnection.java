package com.brabelia.jdbc.base;

import java.sql.SQLException;

/**
 * The database-specific part of a connection: each driver's XImplConnection opens the physical
 * connection to its server and carries out what the BaseConnection asks of it. The connection
 * sets the fields below before it calls open().
 */
public abstract class BaseImplConnection {

    public BaseConnectionProperties connectProps;
    /**
     * Statements share these: BaseImplStatement.setup takes this unless the statement already has
     * its own.
     */
    public BaseExceptions exceptions;
    public BaseWarnings warnings;
    /** The character that quotes string literals in the database's SQL. */
    public char quotingChar;
    public boolean isXAConnection;
    /** Whether the INTO of an INSERT may be left out in the database's SQL. */
    public boolean intoIsOptional;

    public abstract void open() throws SQLException;

    public abstract void close() throws SQLException;

    /**
     * Makes the impl statement of a new statement of the given java.sql.ResultSet type and
     * concurrency.
     */
    protected abstract BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

    protected abstract void startManualTransactionMode() throws SQLException;

    protected abstract void stopManualTransactionMode() throws SQLException;

    protected abstract void commitTransaction() throws SQLException;

    protected abstract void rollbackTransaction() throws SQLException;

    protected abstract void setSavepoint(String savepointName) throws SQLException;

    protected abstract void rollbackTransaction(String savepointName) throws SQLException;

    /**
     * Releases a savepoint; by default nothing is sent and the savepoint ends with the transaction.
     */
    protected void releaseSavepoint(String savepointName) throws SQLException {
    }

    protected abstract String getCatalog() throws SQLException;

    /**
     * Changes the catalog; by default the request is ignored, as JDBC allows.
     */
    protected void setCatalog(String catalog) throws SQLException {
    }

    protected abstract int getTransactionIsolation() throws SQLException;

    /**
     * level is a java.sql.Connection TRANSACTION_ constant.
     */
    protected abstract void setTransactionIsolation(int level) throws SQLException;

    /**
     * Each of these sets a client information value on the server and returns the value as set,
     * which may be cut to what the server keeps.
     */
    protected abstract String setClientApplicationName(String applicationName) throws SQLException;

    /**
     * Callers should keep the returned value rather than the argument.
     */
    protected abstract String setClientHostName(String hostName) throws SQLException;

    protected abstract String setClientUser(String user) throws SQLException;
}
