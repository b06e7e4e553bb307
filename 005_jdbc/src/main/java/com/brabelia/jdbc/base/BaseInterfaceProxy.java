package com.brabelia.jdbc.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Gives a java.sql interface (Statement, ResultSet, ResultSetMetaData) over a driver class that
 * holds only the members the driver supports: a call runs the target's public method of the same
 * name and parameter types, and a method the target lacks throws SQLFeatureNotSupportedException.
 */
class BaseInterfaceProxy implements InvocationHandler {

    private Object target;

    private BaseInterfaceProxy(Object target) {
        this.target = target;
    }

    static Object create(Class iface, Object target) {
        // Every call on the proxy reaches invoke, including hashCode, equals and toString, which
        // then run on the target.
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new BaseInterfaceProxy(target));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // The proxy answers these itself. isWrapperFor is true only when the proxy is an instance
        // of the class, and unwrap then returns the proxy. Otherwise unwrap goes on to the
        // target's unwrap, or throws SQLFeatureNotSupportedException.
        if (name.equals("unwrap") || name.equals("isWrapperFor")) { //$NON-NLS-1$ //$NON-NLS-2$
            boolean is = ((Class)args[0]).isInstance(proxy);
            if (name.equals("isWrapperFor")) { //$NON-NLS-1$
                return Boolean.valueOf(is);
            }
            if (is) {
                return proxy;
            }
        }
        Method implemented;
        try {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types.
            implemented = target.getClass().getMethod(name, method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new SQLFeatureNotSupportedException(method.toString());
        }
        try {
            return implemented.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The target's own exception is rethrown, so callers see its SQLException and not the
            // reflection wrapper.
            throw e.getCause();
        }
    }
}
