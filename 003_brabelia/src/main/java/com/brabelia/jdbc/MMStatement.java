/*
 * Wraps an engine Statement so that every executing call (each execute, executeQuery and
 * executeUpdate variant, and executeBatch) first takes a new request id through newRequest and
 * then delegates, while every other call goes straight to the wrapped statement. Ids come from one
 * counter shared by all instances, and each instance keeps the last one it drew, which
 * getCurrentRequestID reports. Results are therefore read under the id of the latest execute.
 * Value requests do not touch the wrapped statement: executeAsynchAndWait hands them to the
 * ServerConnection.
 */
package com.brabelia.jdbc;

import com.brabelia.core.log.Logger;
import com.brabelia.dqp.message.RequestMessage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The statement of a connection to the query engine: its commands run on the engine's statement,
 * each as a new request of this statement, and the requests for the values of its results (LOB
 * chunks) go to the engine through {@link #executeAsynchAndWait}.
 */
public class MMStatement implements Statement {

    /**
     * Shared by all instances so that no two requests get the same id. It starts at 0 and is
     * pre-incremented, so the first id handed out is 1. It is read and written only under the
     * class lock in newRequest.
     */
    private static long lastRequestID;

    /**
     * Fixed for the life of the wrapper. After close, every delegated call reaches a closed
     * statement.
     */
    private final Statement statement;
    private final ServerConnection server;
    /**
     * 0 until the first execute. After that it is the id newRequest last gave this instance. For
     * example, if two statements execute in turn they get 1 and 2, and the first keeps 1 until it
     * executes again.
     */
    private long currentRequestID;

    /**
     * @param statement the engine's statement the commands run on
     * @param server the engine that answers the value requests
     */
    public MMStatement(Statement statement, ServerConnection server) {
        this.statement = statement;
        this.server = server;
    }

    /**
     * @return the id of the request this statement made last: the one whose results are read
     */
    public long getCurrentRequestID() {
        return currentRequestID;
    }

    public Logger getLogger() {
        return JDBCPlugin.Util;
    }

    /**
     * Sends a request to the engine and waits for its answer.
     * @param synch false for value requests; the call waits for the answer either way
     * @return the engine's ResultsMessage
     */
    public Object executeAsynchAndWait(RequestMessage request, boolean synch) throws SQLException {
        // The synch flag is not passed on. executeRequest returns the answer itself, so this call
        // blocks until the engine replies either way, and a failed request comes back inside the
        // returned message rather than as a thrown SQLException.
        return server.executeRequest(request);
    }

    /**
     * @return the engine's statement, after giving this statement the id of a new request
     */
    private Statement newRequest() {
        // The lock is on the class, not the instance, because the counter is static. Two
        // statements numbering at once under their own locks could both read the same value and
        // hand out one id twice.
        synchronized (MMStatement.class) {
            // The id changes before the wrapped call runs, so it moves on even when that execute
            // then throws.
            currentRequestID = ++lastRequestID;
        }
        return statement;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // Only the execution calls go through newRequest. getResultSet, getUpdateCount and
        // getMoreResults below take no id, so they read the results of the last request.
        return newRequest().executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        return newRequest().executeUpdate(sql);
    }

    public void close() throws SQLException {
        // Closing does not reset currentRequestID; the last id stays readable.
        statement.close();
    }

    public int getMaxFieldSize() throws SQLException {
        return statement.getMaxFieldSize();
    }

    public void setMaxFieldSize(int max) throws SQLException {
        statement.setMaxFieldSize(max);
    }

    public int getMaxRows() throws SQLException {
        return statement.getMaxRows();
    }

    public void setMaxRows(int max) throws SQLException {
        statement.setMaxRows(max);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        statement.setEscapeProcessing(enable);
    }

    public int getQueryTimeout() throws SQLException {
        return statement.getQueryTimeout();
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        statement.setQueryTimeout(seconds);
    }

    public void cancel() throws SQLException {
        // Cancel goes to the wrapped statement and takes no new id, so currentRequestID still
        // names the request being cancelled.
        statement.cancel();
    }

    public SQLWarning getWarnings() throws SQLException {
        return statement.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        statement.clearWarnings();
    }

    public void setCursorName(String name) throws SQLException {
        statement.setCursorName(name);
    }

    public boolean execute(String sql) throws SQLException {
        return newRequest().execute(sql);
    }

    public ResultSet getResultSet() throws SQLException {
        return statement.getResultSet();
    }

    public int getUpdateCount() throws SQLException {
        return statement.getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException {
        return statement.getMoreResults();
    }

    public void setFetchDirection(int direction) throws SQLException {
        statement.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return statement.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        statement.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return statement.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException {
        return statement.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException {
        return statement.getResultSetType();
    }

    public void addBatch(String sql) throws SQLException {
        // Queuing takes no id. The whole batch gets a single id when executeBatch runs.
        statement.addBatch(sql);
    }

    public void clearBatch() throws SQLException {
        statement.clearBatch();
    }

    public int[] executeBatch() throws SQLException {
        return newRequest().executeBatch();
    }

    public Connection getConnection() throws SQLException {
        // Answered by the wrapped statement, so the connection returned is the one it reports.
        return statement.getConnection();
    }

    public boolean getMoreResults(int current) throws SQLException {
        return statement.getMoreResults(current);
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        return statement.getGeneratedKeys();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return newRequest().executeUpdate(sql, autoGeneratedKeys);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return newRequest().executeUpdate(sql, columnIndexes);
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return newRequest().executeUpdate(sql, columnNames);
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return newRequest().execute(sql, autoGeneratedKeys);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return newRequest().execute(sql, columnIndexes);
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return newRequest().execute(sql, columnNames);
    }

    public int getResultSetHoldability() throws SQLException {
        return statement.getResultSetHoldability();
    }

    public boolean isClosed() throws SQLException {
        return statement.isClosed();
    }

    public void setPoolable(boolean poolable) throws SQLException {
        statement.setPoolable(poolable);
    }

    public boolean isPoolable() throws SQLException {
        return statement.isPoolable();
    }

    public void closeOnCompletion() throws SQLException {
        statement.closeOnCompletion();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return statement.isCloseOnCompletion();
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // The question is put to the wrapped statement only; this wrapper's own type is not
        // considered.
        return statement.isWrapperFor(iface);
    }

    public Object unwrap(Class iface) throws SQLException {
        return statement.unwrap(iface);
    }
}
