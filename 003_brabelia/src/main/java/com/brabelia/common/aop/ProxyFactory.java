package com.brabelia.common.aop;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Builds the instances of classes that may be proxied.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    /**
     * @return a new instance of the class, made by its constructor with the given parameter types
     * @throws UndeclaredThrowableException holding what the constructor threw, unless unchecked
     */
    public static Object extend(Class type, Class[] parameterTypes, Object[] args) {
        try {
            // getConstructor finds only public constructors whose declared parameter types match
            // exactly.
            return type.getConstructor(parameterTypes).newInstance(args);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions and errors from the constructor are rethrown as they are;
            // checked ones are wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw new UndeclaredThrowableException(cause);
        } catch (ReflectiveOperationException e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
