package com.brabelia.modeler.jdbc.custom;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

/**
 * Handles the calls on a connection to an Excel source, made through a proxy of
 * java.sql.Connection over the driver's own connection: each call goes to the driver's connection.
 */
public class ExcelConnectionHandler implements InvocationHandler {

    private final Connection connection;
    private final String url;

    /**
     * @param connection the driver's connection
     * @param url the URL of the Excel source
     */
    public ExcelConnectionHandler( Connection connection,
                                   String url ) {
        this.connection = connection;
        this.url = url;
    }

    public Object invoke( Object proxy,
                          Method method,
                          Object[] args ) throws Throwable {
        try {
            // Every method, equals, hashCode and close included, goes to the driver's connection.
            // A call with no arguments passes null, which Method.invoke accepts.
            return method.invoke(connection, args);
        } catch (InvocationTargetException e) {
            // The driver's own exception, such as an SQLException, is rethrown instead of the
            // reflection wrapper.
            throw e.getTargetException();
        }
    }

}
