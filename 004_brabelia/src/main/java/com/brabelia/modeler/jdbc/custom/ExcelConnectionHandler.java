package com.brabelia.modeler.jdbc.custom;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;

/**
 * Handles the calls on a connection to an Excel source, made through a proxy of
 * java.sql.Connection over the driver's own connection.
 * <p>
 * The handling is not written yet: {@link #invoke} throws UnsupportedOperationException.
 * </p>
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
        throw new UnsupportedOperationException();
    }

}
