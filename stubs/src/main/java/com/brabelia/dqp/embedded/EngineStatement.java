/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the
 * engine's statement behind the driver's MMStatement, whose results hand out their BLOB and CLOB
 * values as handles that are read in chunks (see LobServer).
 */
package com.brabelia.dqp.embedded;

import com.brabelia.jdbc.MMStatement;
import com.brabelia.jdbc.StreamedLob;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * Passes the calls on to H2. A result set of the statement gives a BLOB or CLOB column as a
 * StreamedLob (getBlob, getClob, getObject), and reads its getBytes, getString and streams
 * through one.
 */
public final class EngineStatement implements InvocationHandler {

    private static final List BLOB_GETTERS = Arrays.asList(new String[] {"getBlob", "getObject", "getBytes", "getBinaryStream"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    private static final List CLOB_GETTERS = Arrays.asList(new String[] {"getClob", "getObject", "getString", "getCharacterStream", "getAsciiStream"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    private final Object target;
    private final LobServer server;
    private MMStatement owner;

    private EngineStatement(Object target, LobServer server) {
        this.target = target;
        this.server = server;
    }

    /**
     * @param statement the statement of the connection that serves the VDB
     * @return the driver's statement over it
     */
    public static MMStatement create(Statement statement) {
        LobServer server = new LobServer();
        EngineStatement handler = new EngineStatement(statement, server);
        handler.owner = new MMStatement((Statement)proxy(Statement.class, handler), server);
        return handler.owner;
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(EngineStatement.class.getClassLoader(), new Class[] {type}, handler);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (target instanceof ResultSet) {
            if (name.equals("getStatement")) { //$NON-NLS-1$
                return owner;
            }
            if (args != null && args.length == 1 && name.startsWith("get")) { //$NON-NLS-1$
                ResultSet rs = (ResultSet)target;
                int column = args[0] instanceof String ? rs.findColumn((String)args[0]) : ((Integer)args[0]).intValue();
                int type = rs.getMetaData().getColumnType(column);
                if (type == Types.BLOB && BLOB_GETTERS.contains(name)) {
                    return lobValue(name, rs.getBlob(column));
                }
                if ((type == Types.CLOB || type == Types.NCLOB) && CLOB_GETTERS.contains(name)) {
                    return lobValue(name, rs.getClob(column));
                }
            }
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (result instanceof ResultSet) {
            EngineStatement handler = new EngineStatement(result, server);
            handler.owner = owner;
            return proxy(ResultSet.class, handler);
        }
        return result;
    }

    /**
     * @return the value of the column, or what the getter of the name gives of it
     */
    private Object lobValue(String getter, Object h2Lob) throws SQLException {
        if (h2Lob == null) {
            return null;
        }
        StreamedLob lob = new StreamedLob(owner, server.register(h2Lob));
        if (getter.equals("getBytes")) { //$NON-NLS-1$
            return lob.getBytes(1, (int)lob.length());
        }
        if (getter.equals("getString")) { //$NON-NLS-1$
            return lob.getSubString(1, (int)lob.length());
        }
        if (getter.equals("getBinaryStream")) { //$NON-NLS-1$
            return lob.getBinaryStream();
        }
        if (getter.equals("getAsciiStream")) { //$NON-NLS-1$
            return lob.getAsciiStream();
        }
        if (getter.equals("getCharacterStream")) { //$NON-NLS-1$
            return lob.getCharacterStream();
        }
        return lob;
    }
}
