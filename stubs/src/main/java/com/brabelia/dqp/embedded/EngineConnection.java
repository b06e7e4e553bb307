/*
 * STAND-IN. Part of the stand-in for the product's embedded query engine (see EmbeddedEngine):
 * the engine's side of a client connection.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.admin.api.core.Admin;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.internal.process.ConnectionTransactions;
import com.brabelia.dqp.message.TransactionMessage;
import com.brabelia.jdbc.api.Connection;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.PooledConnection;
import javax.sql.XAConnection;

import org.h2.util.ScriptReader;

/**
 * A connection of the engine: the JDBC calls go to the H2 database that serves the VDB, and the
 * statements it makes report a missing table or schema as "Group does not exist: ...", as the
 * engine does.
 * A connection to a VDB is also an XAConnection; its transaction calls (auto-commit, commit,
 * rollback, and those on its XAResource) go to the engine's TransactionProcessor.
 */
final class EngineConnection implements InvocationHandler {

    /** H2's error codes for a table, or the schema of a table, that is not found */
    private static final int TABLE_NOT_FOUND = 42102;
    private static final int TABLE_NOT_FOUND_WITH_CANDIDATES = 42104;
    private static final int SCHEMA_NOT_FOUND = 90079;

    /** whitespace as H2 reads it: the control characters, the space and the Unicode spaces; it is the \s of the patterns */
    private static final String WHITESPACE = "[\\x00-\\x20\\p{javaSpaceChar}]"; //$NON-NLS-1$
    private static final Pattern EDGE_WHITESPACE = Pattern.compile("^" + WHITESPACE + "+|" + WHITESPACE + "+$"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    /** SQL that begins or ends a transaction: it is a transaction call of the connection */
    private static final Pattern TRANSACTION_SQL = Pattern.compile("\\s*(?:(BEGIN|START\\s+TRANSACTION)|SET\\s+AUTOCOMMIT\\s*=?\\s*(\\w+)|(COMMIT|ROLLBACK))\\s*(?:WORK|TRANSACTION)?\\s*;?\\s*".replace("\\s", WHITESPACE), Pattern.CASE_INSENSITIVE); //$NON-NLS-1$ //$NON-NLS-2$
    /** A statement that changes the transaction state, or runs SQL that may (EXECUTE IMMEDIATE, RUNSCRIPT) */
    private static final Pattern TRANSACTION_STATEMENT = Pattern.compile("(?:BEGIN|START|COMMIT|ROLLBACK|SAVEPOINT|RELEASE|PREPARE\\s+COMMIT|SET\\s+AUTOCOMMIT|EXECUTE|RUNSCRIPT)\\b.*".replace("\\s", WHITESPACE), Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$ //$NON-NLS-2$

    private final Object target;
    private final Admin admin;
    private final ConnectionTransactions transactions;
    private final XAConnection xaConnection;
    /** for what a connection hands out: the connection's proxy, and the SQL it was prepared with */
    private Object owner;
    private String sql;

    private EngineConnection( Object target,
                              Admin admin,
                              ConnectionTransactions transactions,
                              XAConnection xaConnection ) {
        this.target = target;
        this.admin = admin;
        this.transactions = transactions;
        this.xaConnection = xaConnection;
    }

    /**
     * @param transactions null for the admin connection, which has no transactions
     * @param xaConnection the XA connection that handed out h2, or null
     */
    static Connection create( java.sql.Connection h2,
                              Admin admin,
                              ConnectionTransactions transactions,
                              XAConnection xaConnection ) {
        Class[] types = (xaConnection == null ? new Class[] {Connection.class} : new Class[] {Connection.class, XAConnection.class});
        return (Connection)Proxy.newProxyInstance(EngineConnection.class.getClassLoader(), types,
                                                  new EngineConnection(h2, admin, transactions, xaConnection));
    }

    /**
     * Handles the transaction calls of a connection to a VDB.
     * @return whether the call was handled
     */
    private boolean transactionCall( String name,
                                     Object[] args ) throws SQLException {
        boolean inTransaction = !((java.sql.Connection)target).getAutoCommit();
        if (name.equals("setAutoCommit") && ((Boolean)args[0]).booleanValue() == inTransaction) { //$NON-NLS-1$
            transactions.local(inTransaction ? TransactionMessage.LOCAL_COMMIT : TransactionMessage.LOCAL_BEGIN);
        } else if (inTransaction && args == null && (name.equals("commit") || name.equals("rollback"))) { //$NON-NLS-1$ //$NON-NLS-2$
            // ends the transaction, and begins the next one, as JDBC does while auto-commit is off
            transactions.local(name.equals("commit") ? TransactionMessage.LOCAL_COMMIT : TransactionMessage.LOCAL_ROLLBACK); //$NON-NLS-1$
            transactions.local(TransactionMessage.LOCAL_BEGIN);
        } else if (name.equals("close")) { //$NON-NLS-1$
            xaConnection.close();
        } else {
            return name.equals("setAutoCommit"); //$NON-NLS-1$
        }
        return true;
    }

    public Object invoke( Object proxy,
                          Method method,
                          Object[] args ) throws Throwable {
        if (method.getName().equals("getAdminAPI")) { //$NON-NLS-1$
            return admin;
        }
        if (method.getDeclaringClass() == XAConnection.class) {
            return transactions;
        }
        if (method.getDeclaringClass() == PooledConnection.class) {
            return (method.getName().equals("getConnection") ? proxy : method.invoke(xaConnection, args)); //$NON-NLS-1$
        }
        if (transactions != null && target instanceof java.sql.Connection && transactionCall(method.getName(), args)) {
            return null;
        }
        // what the connection hands out leads back to the connection only, never to H2's
        Object connection = (owner == null ? proxy : owner);
        String name = method.getName();
        if (name.equals("getConnection") && !(target instanceof java.sql.Connection)) { //$NON-NLS-1$
            return connection;
        }
        if (name.equals("unwrap") || name.equals("isWrapperFor")) { //$NON-NLS-1$ //$NON-NLS-2$
            boolean wraps = ((Class)args[0]).isInstance(proxy);
            if (name.equals("isWrapperFor") || wraps) { //$NON-NLS-1$
                return name.equals("unwrap") ? proxy : Boolean.valueOf(wraps); //$NON-NLS-1$
            }
            throw new SQLException("Not a wrapper for " + args[0]); //$NON-NLS-1$
        }
        String statementSql = (args != null && args.length > 0 && args[0] instanceof String ? (String)args[0] : sql);
        List statements = (owner != null && statementSql != null && (name.startsWith("execute") && !name.endsWith("Batch") || name.equals("addBatch")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            ? statements(statementSql) : new ArrayList());
        Matcher matcher = (statements.size() == 1 ? TRANSACTION_SQL.matcher((String)statements.get(0)) : null);
        if (matcher != null && matcher.matches()) {
            java.sql.Connection c = (java.sql.Connection)owner;
            String autoCommit = matcher.group(2);
            if (matcher.group(3) != null) {
                if (matcher.group(3).equalsIgnoreCase("commit")) { //$NON-NLS-1$
                    c.commit();
                } else {
                    c.rollback();
                }
            } else {
                c.setAutoCommit(autoCommit != null && Arrays.asList(new String[] {"TRUE", "ON", "1"}).contains(autoCommit.toUpperCase())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            Class type = method.getReturnType();
            return (type == Boolean.TYPE ? (Object)Boolean.FALSE : type == Integer.TYPE ? (Object)Integer.valueOf(0) : type == Long.TYPE ? (Object)Long.valueOf(0) : null);
        }
        // a transaction statement in any other form (beside other statements, or run by one) would
        // change the transaction state past the connection's licence-checked calls: it is refused
        for (Iterator iter = statements.iterator(); iter.hasNext();) {
            if (TRANSACTION_STATEMENT.matcher((String)iter.next()).matches()) {
                throw new SQLException(DQPPlugin.Util.getString("TransactionProcessor.Transactions_not_allowed_due_to_license_restriction")); //$NON-NLS-1$
            }
        }
        try {
            Object result = method.invoke(target, args);
            Class type = method.getReturnType();
            if (result != null && (Statement.class.isAssignableFrom(type) || type == ResultSet.class || type == DatabaseMetaData.class)) {
                EngineConnection handler = new EngineConnection(result, admin, null, null);
                handler.owner = connection;
                handler.sql = (result instanceof Statement ? statementSql : null);
                Object wrapped = Proxy.newProxyInstance(EngineConnection.class.getClassLoader(), new Class[] {type}, handler);
                if (target instanceof java.sql.Connection && Statement.class.isAssignableFrom(type)) {
                    return EngineStatement.create(type, (Statement)wrapped);
                }
                return wrapped;
            }
            return result;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                int code = ((SQLException)cause).getErrorCode();
                if (code == TABLE_NOT_FOUND || code == TABLE_NOT_FOUND_WITH_CANDIDATES || code == SCHEMA_NOT_FOUND) {
                    throw new SQLException("Group does not exist: " + cause.getMessage(), ((SQLException)cause).getSQLState(), code, cause); //$NON-NLS-1$
                }
            }
            throw cause;
        }
    }

    /**
     * @return the statements of the SQL as H2 reads them, without their comments
     */
    private static List statements( String sql ) {
        List result = new ArrayList();
        ScriptReader reader = new ScriptReader(new StringReader(sql));
        reader.setSkipRemarks(true);
        for (String statement = reader.readStatement(); statement != null; statement = reader.readStatement()) {
            statement = EDGE_WHITESPACE.matcher(statement).replaceAll(""); //$NON-NLS-1$
            if (statement.length() > 0) {
                result.add(statement);
            }
        }
        return result;
    }
}
