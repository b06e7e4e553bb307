/*
 * Implements java.sql.Connection for the drivers. A subclass lists its connection properties and
 * makes the impl connection, and open hands that impl the shared properties, exceptions and
 * warnings before opening it. Auto-commit, commit and rollback reach the impl only when manual
 * transactions are in force, while savepoints, catalog and isolation always pass straight to it.
 * Only forward-only statements, database metadata and three client-info names are supported.
 * Prepared and callable statements, holdability, type maps and the create-object methods throw
 * SQLFeatureNotSupportedException, and read-only and schema settings are ignored.
 */
package com.brabelia.jdbc.base;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of a driver. Each driver's XConnection lists its connection properties
 * and makes its XImplConnection, which does the database-specific work; this class holds the
 * merged connection properties, the component's exceptions and the warnings, and passes the
 * transaction and session requests on to the impl connection.
 */
public abstract class BaseConnection implements Connection {

    /**
     * The three client-info names that setClientInfo sends to the server; any other name is
     * dropped.
     */
    private static final String APPLICATION_NAME = "ApplicationName"; //$NON-NLS-1$
    private static final String CLIENT_USER = "ClientUser"; //$NON-NLS-1$
    private static final String CLIENT_HOSTNAME = "ClientHostname"; //$NON-NLS-1$

    protected BaseConnectionProperties connectProps;
    protected BaseImplConnection implConn;
    /** Set by the driver when it makes the connection. */
    protected BaseExceptions exceptions;
    protected BaseWarnings warnings = new BaseWarnings();

    private boolean autoCommit = true;
    private boolean closed;
    private Properties clientInfo = new Properties();

    /**
     * Adds each connection property of the driver to the given list.
     */
    protected abstract void getImplPropertyInfo(BaseDriverPropertyInfos props);

    /**
     * Called once from open, which then gives the new impl the properties, exceptions and warnings
     * before opening it.
     */
    protected abstract BaseImplConnection createImplConnection(BaseConnectionProperties connProps) throws SQLException;

    public abstract BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties connProps) throws SQLException;

    public abstract BaseEscapeTranslator createEscapeTranslator() throws SQLException;

    public BaseExceptions getExceptions() {
        return exceptions;
    }

    /**
     * Opens the connection with the merged connection properties.
     */
    void open(BaseConnectionProperties connProps) throws SQLException {
        // The impl must share this connection's exceptions and warnings before its open runs, so
        // any warning raised while opening is one that getWarnings returns.
        connectProps = connProps;
        implConn = createImplConnection(connProps);
        implConn.connectProps = connProps;
        implConn.exceptions = exceptions;
        implConn.warnings = warnings;
        implConn.open();
    }

    /**
     * close is idempotent. The closed flag is set only after the impl closes, so if that close
     * throws, the connection still counts as open and a later close tries again.
     */
    public void close() throws SQLException {
        if (!closed) {
            implConn.close();
            closed = true;
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * The timeout is ignored and the server is not contacted; the answer depends only on whether
     * close has run.
     */
    public boolean isValid(int timeout) throws SQLException {
        return !closed;
    }

    /**
     * The impl is called only when the mode actually changes. The flag is updated after the call
     * returns, so a failed switch leaves the old mode in place.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (autoCommit != this.autoCommit) {
            if (autoCommit) {
                implConn.stopManualTransactionMode();
            } else {
                implConn.startManualTransactionMode();
            }
            this.autoCommit = autoCommit;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    /**
     * Commits the transaction; in auto-commit mode there is none to commit.
     */
    public void commit() throws SQLException {
        // In auto-commit mode commit does nothing and throws nothing; rollback behaves the same
        // way.
        if (!autoCommit) {
            implConn.commitTransaction();
        }
    }

    public void rollback() throws SQLException {
        if (!autoCommit) {
            implConn.rollbackTransaction();
        }
    }

    /**
     * The name goes to the impl first, so no savepoint object is returned if the server refuses
     * it.
     */
    public Savepoint setSavepoint(String name) throws SQLException {
        implConn.setSavepoint(name);
        return new NamedSavepoint(name);
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Unlike rollback(), this passes to the impl whatever the auto-commit mode is.
     */
    public void rollback(Savepoint savepoint) throws SQLException {
        implConn.rollbackTransaction(savepoint.getSavepointName());
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        implConn.releaseSavepoint(savepoint.getSavepointName());
    }

    public String getCatalog() throws SQLException {
        return implConn.getCatalog();
    }

    public void setCatalog(String catalog) throws SQLException {
        implConn.setCatalog(catalog);
    }

    public int getTransactionIsolation() throws SQLException {
        return implConn.getTransactionIsolation();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        implConn.setTransactionIsolation(level);
    }

    /**
     * The warnings list is shared with the impl, so warnings recorded there appear here.
     */
    public SQLWarning getWarnings() throws SQLException {
        return warnings.get();
    }

    public void clearWarnings() throws SQLException {
        warnings.clear();
    }

    /**
     * Sets ApplicationName, ClientUser or ClientHostname on the server; other names are not kept.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The value stored is the one the impl returns, not the one passed in, so getClientInfo
        // shows what the server took.
        try {
            if (APPLICATION_NAME.equals(name)) {
                clientInfo.setProperty(name, implConn.setClientApplicationName(value));
            } else if (CLIENT_USER.equals(name)) {
                clientInfo.setProperty(name, implConn.setClientUser(value));
            } else if (CLIENT_HOSTNAME.equals(name)) {
                clientInfo.setProperty(name, implConn.setClientHostName(value));
            }
        } catch (SQLException e) {
            // The failed name is mapped to null, and the SQLException's message, state, code and
            // cause are carried over.
            Map failed = new HashMap();
            failed.put(name, null);
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), failed, e);
        }
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // The first failing entry stops the loop, and names already set stay set.
        for (Map.Entry e : properties.entrySet()) {
            setClientInfo((String)e.getKey(), (String)e.getValue());
        }
    }

    public String getClientInfo(String name) throws SQLException {
        return clientInfo.getProperty(name);
    }

    public Properties getClientInfo() throws SQLException {
        // A clone is returned, so a caller changing it does not change the stored client info.
        return (Properties)clientInfo.clone();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
    }

    public boolean isReadOnly() throws SQLException {
        return false;
    }

    public void setSchema(String schema) throws SQLException {
    }

    public String getSchema() throws SQLException {
        return null;
    }

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Returns a statement; only forward-only, read-only result sets are given.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // SQLState 08003 reports that the connection is closed.
        if (closed) {
            throw exceptions.getException(BaseLocalMessages.ERR_CLOSED, "08003"); //$NON-NLS-1$
        }
        // Both result-set arguments pass to the impl, and the caller gets the statement's proxy
        // rather than the BaseStatement itself.
        return new BaseStatement(this, implConn.createImplStatement(resultSetType, resultSetConcurrency)).getProxy();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String nativeSQL(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        // Each call makes new impl metadata from the stored connection properties, wrapped in a
        // proxy for DatabaseMetaData.
        BaseDatabaseMetaData metaData = new BaseDatabaseMetaData(this, createImplDatabaseMetaData(connectProps));
        return (DatabaseMetaData)BaseInterfaceProxy.create(DatabaseMetaData.class, metaData);
    }

    public Map getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTypeMap(Map map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setHoldability(int holdability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void abort(Executor executor) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Only an interface or class this connection itself implements can be unwrapped.
     */
    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this)) {
            return this;
        }
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * A savepoint set by name.
     */
    private static class NamedSavepoint implements Savepoint {
        private String name;

        NamedSavepoint(String name) {
            this.name = name;
        }

        /**
         * Named savepoints have no numeric id.
         */
        public int getSavepointId() throws SQLException {
            throw new SQLFeatureNotSupportedException();
        }

        public String getSavepointName() throws SQLException {
            return name;
        }
    }
}
