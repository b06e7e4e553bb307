/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the
 * engine's statement behind the driver's MMStatement (and its prepared statement), whose results
 * hand out their BLOB and CLOB values as handles that are read in chunks (see LobServer).
 */
package com.brabelia.dqp.embedded;

import com.brabelia.jdbc.MMStatement;
import com.brabelia.jdbc.StreamedLob;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes the calls on to H2. A result set of the statement gives a BLOB or CLOB column as a
 * StreamedLob (getBlob, getClob, getNClob, getObject), and reads its getBytes, getString,
 * getNString and streams through one; getObject with a type reads it as the getter of that type.
 */
public final class EngineStatement implements InvocationHandler {

    private static final List BLOB_GETTERS = Arrays.asList(new String[] {"getBlob", "getObject", "getBytes", "getBinaryStream", "getString", "getNString"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    private static final List CLOB_GETTERS = Arrays.asList(new String[] {"getClob", "getNClob", "getObject", "getString", "getNString", "getCharacterStream", "getNCharacterStream", "getAsciiStream"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    /** for getObject(column, type): the getter that the type stands for */
    private static final Map TYPE_GETTERS = new HashMap();
    static {
        TYPE_GETTERS.put(Blob.class, "getBlob"); //$NON-NLS-1$
        TYPE_GETTERS.put(Clob.class, "getClob"); //$NON-NLS-1$
        TYPE_GETTERS.put(NClob.class, "getNClob"); //$NON-NLS-1$
        TYPE_GETTERS.put(String.class, "getString"); //$NON-NLS-1$
        TYPE_GETTERS.put(byte[].class, "getBytes"); //$NON-NLS-1$
        TYPE_GETTERS.put(InputStream.class, "getBinaryStream"); //$NON-NLS-1$
        TYPE_GETTERS.put(Reader.class, "getCharacterStream"); //$NON-NLS-1$
    }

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
        return (MMStatement)create(Statement.class, statement);
    }

    /**
     * @param type Statement, PreparedStatement or CallableStatement
     * @return the statement of the connection that serves the VDB as the driver hands it out: a
     * plain one as the driver's MMStatement, a prepared one as itself, whose results hand out their
     * large values as the MMStatement's do
     */
    public static Statement create(Class type, Statement statement) {
        LobServer server = new LobServer();
        EngineStatement handler = new EngineStatement(statement, server);
        Statement proxy = (Statement)proxy(type, handler);
        handler.owner = new MMStatement(proxy, server);
        return (type == Statement.class ? handler.owner : proxy);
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
            if (args != null && (args.length == 1 || args.length == 2 && args[1] instanceof Class) && name.startsWith("get")) { //$NON-NLS-1$
                ResultSet rs = (ResultSet)target;
                int column = args[0] instanceof String ? rs.findColumn((String)args[0]) : ((Integer)args[0]).intValue();
                int type = rs.getMetaData().getColumnType(column);
                String getter = (args.length == 2 ? (String)TYPE_GETTERS.get(args[1]) : name);
                if (type == Types.BLOB && BLOB_GETTERS.contains(getter)) {
                    return lobValue(getter, rs.getBlob(column));
                }
                if ((type == Types.CLOB || type == Types.NCLOB) && CLOB_GETTERS.contains(getter)) {
                    return lobValue(getter, rs.getClob(column));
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
        if (getter.endsWith("String")) { //$NON-NLS-1$
            // a BLOB's text is that of its bytes in UTF-8, as H2 gives it
            return (h2Lob instanceof Blob ? new String(lob.getBytes(1, (int)lob.length()), StandardCharsets.UTF_8) : lob.getSubString(1, (int)lob.length()));
        }
        if (getter.equals("getBinaryStream")) { //$NON-NLS-1$
            return lob.getBinaryStream();
        }
        if (getter.equals("getAsciiStream")) { //$NON-NLS-1$
            return lob.getAsciiStream();
        }
        if (getter.endsWith("CharacterStream")) { //$NON-NLS-1$
            return lob.getCharacterStream();
        }
        return lob;
    }
}
