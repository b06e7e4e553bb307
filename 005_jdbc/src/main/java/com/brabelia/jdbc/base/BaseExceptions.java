package com.brabelia.jdbc.base;

import com.brabelia.util.UtilException;

import java.sql.SQLException;

/**
 * Makes the SQLExceptions of a driver component from its message numbers. The vendor code of an
 * exception is its message number unless one is given; the SQLState is HY000 unless one is given.
 */
public class BaseExceptions {

    private static final String GENERAL_ERROR = "HY000"; //$NON-NLS-1$

    private BaseLocalMessages messages;

    public BaseExceptions(BaseLocalMessages messages) {
        this.messages = messages;
    }

    public SQLException getException(int number) {
        // The vendor code is the message number.
        return getException(number, null, null, number);
    }

    public SQLException getException(int number, String[] params) {
        return getException(number, params, null, number);
    }

    public SQLException getException(int number, String sqlState) {
        return getException(number, null, sqlState, number);
    }

    public SQLException getException(int number, String[] params, String sqlState) {
        return getException(number, params, sqlState, number);
    }

    public SQLException getException(int number, String[] params, String sqlState, int vendorCode) {
        return create(messages.getMessage(number, params), sqlState, vendorCode, null);
    }

    /**
     * Returns an exception with the text and number of a utility error.
     */
    public SQLException getException(UtilException e) {
        return getException(e, null);
    }

    public SQLException getException(UtilException e, String sqlState) {
        // The utility error's own number becomes the vendor code, and the error becomes the cause.
        return create(e.getMessage(), sqlState, e.getNumber(), e);
    }

    /**
     * Returns an exception that reports an unexpected exception.
     */
    public SQLException getException(Exception e) {
        // {0} gets e.toString(), which includes the exception's class name as well as its message.
        String text = messages.getMessage(BaseLocalMessages.ERR_UNEXPECTED_EXCEPTION, new String[] {e.toString()});
        return create(text, null, BaseLocalMessages.ERR_UNEXPECTED_EXCEPTION, e);
    }

    /**
     * Returns the exception of a message number whose {0} is the message of the given exception,
     * which becomes its cause.
     */
    public SQLException getException(SQLException e, int vendorCode, int number, String sqlState) {
        // The vendor code is given apart from the message number, so a wrapped error can keep its
        // own code while the number picks the text.
        return create(messages.getMessage(number, new String[] {e.getMessage()}), sqlState, vendorCode, e);
    }

    private static SQLException create(String text, String sqlState, int vendorCode, Throwable cause) {
        // A null sqlState becomes HY000.
        return new SQLException(text, sqlState == null ? GENERAL_ERROR : sqlState, vendorCode, cause);
    }
}
