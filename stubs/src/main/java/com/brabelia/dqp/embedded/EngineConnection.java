/*
 * STAND-IN. Part of the stand-in for the product's embedded query engine (see EmbeddedEngine):
 * the engine's side of a client connection.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.admin.api.core.Admin;
import com.brabelia.jdbc.api.Connection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A connection of the engine: the JDBC calls go to the H2 database that serves the VDB, and the
 * statements it makes report a missing table as "Group does not exist: ...", as the engine does.
 */
final class EngineConnection implements InvocationHandler {

    /** H2's error codes for a table that is not found */
    private static final int TABLE_NOT_FOUND = 42102;
    private static final int TABLE_NOT_FOUND_WITH_CANDIDATES = 42104;

    private final Object target;
    private final Admin admin;

    private EngineConnection( Object target,
                              Admin admin ) {
        this.target = target;
        this.admin = admin;
    }

    static Connection create( java.sql.Connection h2,
                              Admin admin ) {
        return (Connection)Proxy.newProxyInstance(EngineConnection.class.getClassLoader(), new Class[] {Connection.class},
                                                  new EngineConnection(h2, admin));
    }

    public Object invoke( Object proxy,
                          Method method,
                          Object[] args ) throws Throwable {
        if (method.getName().equals("getAdminAPI")) { //$NON-NLS-1$
            return admin;
        }
        try {
            Object result = method.invoke(target, args);
            if (target instanceof java.sql.Connection && result instanceof Statement) {
                Class type = method.getReturnType();
                Object statement = Proxy.newProxyInstance(EngineConnection.class.getClassLoader(), new Class[] {type}, new EngineConnection(result, admin));
                return type == Statement.class ? EngineStatement.create((Statement)statement) : statement;
            }
            return result;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                int code = ((SQLException)cause).getErrorCode();
                if (code == TABLE_NOT_FOUND || code == TABLE_NOT_FOUND_WITH_CANDIDATES) {
                    throw new SQLException("Group does not exist: " + cause.getMessage(), ((SQLException)cause).getSQLState(), code, cause); //$NON-NLS-1$
                }
            }
            throw cause;
        }
    }
}
