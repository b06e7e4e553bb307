package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.informix.sqli.InformixSQLICommunication;

import java.sql.SQLException;

/**
 * The Informix-specific part of a connection, over the SQLI protocol. Opening a connection and
 * what it does once open are not written yet: those methods throw UnsupportedOperationException.
 */
public class InformixImplConnection extends BaseImplConnection {

    public InformixConnection connection;
    public InformixSQLICommunication comm;

    public InformixImplConnection(InformixConnection connection) {
        this.connection = connection;
    }

    private static UnsupportedOperationException notYetWritten() {
        return new UnsupportedOperationException("Informix connections are not available yet"); //$NON-NLS-1$
    }

    public void open() throws SQLException {
        throw notYetWritten();
    }

    public void close() throws SQLException {
        throw notYetWritten();
    }

    protected void startManualTransactionMode() throws SQLException {
        throw notYetWritten();
    }

    protected void stopManualTransactionMode() throws SQLException {
        throw notYetWritten();
    }

    protected void commitTransaction() throws SQLException {
        throw notYetWritten();
    }

    protected void rollbackTransaction() throws SQLException {
        throw notYetWritten();
    }

    protected void setSavepoint(String savepointName) throws SQLException {
        throw notYetWritten();
    }

    protected void rollbackTransaction(String savepointName) throws SQLException {
        throw notYetWritten();
    }

    protected String getCatalog() throws SQLException {
        throw notYetWritten();
    }

    protected int getTransactionIsolation() throws SQLException {
        throw notYetWritten();
    }

    protected void setTransactionIsolation(int level) throws SQLException {
        throw notYetWritten();
    }

    protected String setClientApplicationName(String applicationName) throws SQLException {
        throw notYetWritten();
    }

    protected String setClientHostName(String hostName) throws SQLException {
        throw notYetWritten();
    }

    protected String setClientUser(String user) throws SQLException {
        throw notYetWritten();
    }
}
