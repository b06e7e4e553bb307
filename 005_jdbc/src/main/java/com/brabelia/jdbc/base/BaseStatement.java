/*
 * Runs SQL on a connection and keeps at most one open result set. execute closes the previous
 * result, builds a BaseSQL with the connection's quoting character, INTO rule and escape
 * translator, runs it on the impl statement, and then picks up the first result through
 * getMoreResults. getMoreResults closes the current result set, resets the update count to -1 and
 * asks the impl statement for the next result's type, wrapping a result set or storing a row
 * count. One warnings chain is shared by the impl statement and every result set it hands out.
 */
package com.brabelia.jdbc.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The java.sql.Statement of a connection (through BaseInterfaceProxy): it runs SQL through the
 * driver's impl statement and hands out its results one at a time.
 */
public class BaseStatement {

    private static final String INVALID_STATE = "HY010"; //$NON-NLS-1$

    private BaseConnection connection;
    private BaseImplStatement implStatement;
    private Statement proxy;
    /**
     * Handed to the impl statement in the constructor and to each result set, so all their
     * warnings gather here.
     */
    private BaseWarnings warnings = new BaseWarnings();
    private ResultSet resultSet;
    /**
     * -1 means the current result is not a row count.
     */
    private int updateCount = -1;
    private boolean closed;

    BaseStatement(BaseConnection connection, BaseImplStatement implStatement) {
        this.connection = connection;
        this.implStatement = implStatement;
        // Setup runs before anything else so the impl statement has the impl connection and the
        // warnings before SQL is set.
        implStatement.setup(connection.implConn, warnings);
        proxy = (Statement)BaseInterfaceProxy.create(Statement.class, this);
    }

    Statement getProxy() {
        return proxy;
    }

    /**
     * Runs a statement; returns true when its first result is a result set.
     */
    public boolean execute(String sql) throws SQLException {
        // Fails when this statement or its connection is closed.
        checkOpen();
        closeResultSet();
        BaseImplConnection implConn = connection.implConn;
        implStatement.setSQL(new BaseSQL(sql, 0, implConn.quotingChar, implConn.intoIsOptional, connection.createEscapeTranslator(), connection.exceptions));
        implStatement.execute();
        return getMoreResults();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        if (!execute(sql)) {
            throw connection.exceptions.getException(BaseLocalMessages.ERR_NO_RESULT_SET, INVALID_STATE);
        }
        return resultSet;
    }

    public int executeUpdate(String sql) throws SQLException {
        // The result set is closed before throwing, so it is not left open.
        if (execute(sql)) {
            closeResultSet();
            throw connection.exceptions.getException(BaseLocalMessages.ERR_RESULT_SET, INVALID_STATE);
        }
        // With no row count (-1) this returns 0.
        return Math.max(updateCount, 0);
    }

    public boolean getMoreResults() throws SQLException {
        closeResultSet();
        updateCount = -1;
        int type = implStatement.getNextResultType();
        if (type == BaseImplStatement.RESULT_SET) {
            BaseImplResultSet implResultSet = implStatement.getNextResultSet();
            implResultSet.setImplStatement(implStatement);
            implResultSet.setWarnings(warnings);
            // The proxy is passed so the result set's getStatement gives the proxy, not this
            // object.
            resultSet = new BaseResultSet(proxy, implResultSet).getProxy();
            return true;
        }
        // Any other result type leaves the update count at -1 and returns false.
        if (type == BaseImplStatement.ROW_COUNT) {
            updateCount = implStatement.getRowsAffected();
        }
        return false;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public Connection getConnection() {
        return connection;
    }

    public SQLWarning getWarnings() {
        return warnings.get();
    }

    public void clearWarnings() {
        warnings.clear();
    }

    /**
     * A second close does nothing; the open result set is closed before the impl statement.
     */
    public void close() throws SQLException {
        if (!closed) {
            closeResultSet();
            implStatement.close();
            closed = true;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    private void checkOpen() throws SQLException {
        if (closed || connection.isClosed()) {
            throw connection.exceptions.getException(BaseLocalMessages.ERR_CLOSED, INVALID_STATE);
        }
    }
}
