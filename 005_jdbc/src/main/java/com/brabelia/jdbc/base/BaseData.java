package com.brabelia.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A value of a column or parameter, with its type. The types are the constants below; the
 * getters convert the value to what they give, or throw the component's conversion error.
 */
public class BaseData {

    public static final int BOOLEAN = 1;
    public static final int INTEGER = 4;
    public static final int LONG = 5;
    public static final int BIGDECIMAL = 6;
    public static final int DOUBLE = 7;
    public static final int FLOAT = 8;
    public static final int STRING = 10;
    public static final int DATE = 11;
    public static final int TIME = 12;
    public static final int TIMESTAMP = 13;
    public static final int BYTES = 14;
    /** A BaseImplBlob or BaseImplClob. */
    public static final int BLOB = 15;
    public static final int CLOB = 16;

    /** The value cannot be converted: {0} is the value, {1} the type asked for. */
    static final int ERR_CONVERSION = 6003;
    private static final String INVALID_CHARACTER_VALUE = "22018"; //$NON-NLS-1$

    /**
     * Stays true until a non-null value is set.
     */
    public boolean isNull = true;

    private int type;
    private Object data;

    /**
     * Makes a null value of a connection's driver.
     */
    public BaseData(BaseConnection connection) {
    }

    /**
     * Makes a string value, or a null one, of a connection's driver.
     */
    public BaseData(Object data, BaseConnection connection) {
        // A null argument leaves the type 0, which is none of the constants above.
        if (data != null) {
            setData(STRING, data);
        }
    }

    public boolean isNull() {
        return isNull;
    }

    public void setNull(int type) {
        setData(type, null);
    }

    /**
     * Sets the value and its type; a null value makes the data null.
     */
    public void setData(int type, Object data) {
        this.type = type;
        this.data = data;
        isNull = data == null;
    }

    public void setString(String s) {
        setData(STRING, s);
    }

    public void setInteger(int i) {
        setData(INTEGER, Integer.valueOf(i));
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return data;
    }

    public String getStringNoConvert() {
        return (String)data;
    }

    public int getIntegerNoConvert() {
        return ((Integer)data).intValue();
    }

    /**
     * Returns the value (a CLOB's characters) as a string of at most maxLength characters (-1:
     * any length), or null.
     */
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (isNull) {
            return null;
        }
        if (data instanceof BaseImplClob) {
            // A negative maxLength reads the whole CLOB.
            return ((BaseImplClob)data).getSubString(1, maxLength >= 0 ? maxLength : (int)((BaseImplClob)data).length());
        }
        // toPlainString keeps exponents out: a BigDecimal of 1E+3 gives "1000", not "1E+3".
        String s = data instanceof BigDecimal ? ((BigDecimal)data).toPlainString() : data.toString();
        // With maxLength 3, "12345" gives "123".
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public int getInteger(BaseExceptions exceptions) throws SQLException {
        // A null value gives 0. intValue drops the fraction, so 2.9 gives 2, and it keeps only the
        // low 32 bits of a larger value.
        return isNull ? 0 : getBigDecimal(exceptions).intValue();
    }

    /**
     * Returns a number, or a string or boolean as a number, or null.
     */
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        if (isNull) {
            return null;
        }
        if (data instanceof Boolean) {
            // true is 1 and false is 0.
            return ((Boolean)data).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            // The string is trimmed, so " 42 " gives 42; "abc" throws the conversion error.
            return data instanceof BigDecimal ? (BigDecimal)data : new BigDecimal(data.toString().trim());
        } catch (NumberFormatException e) {
            throw conversionError("BigDecimal", exceptions); //$NON-NLS-1$
        }
    }

    public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        // "true" or "false" in any case, padding aside, goes by name. Any other string is read as
        // a number: "0" is false, "2" is true and "x" throws the conversion error.
        if (data instanceof Boolean || data instanceof String) {
            String s = data.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) { //$NON-NLS-1$ //$NON-NLS-2$
                return Boolean.parseBoolean(s);
            }
        }
        // A null value is false.
        return !isNull && getBigDecimal(exceptions).signum() != 0;
    }

    /**
     * Returns a date, time or timestamp, or its JDBC escape form in a string, as a timestamp, or
     * null.
     */
    public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
        if (isNull) {
            return null;
        }
        // This also covers java.sql.Date, Time and Timestamp, which extend java.util.Date.
        if (data instanceof java.util.Date) {
            return new Timestamp(((java.util.Date)data).getTime());
        }
        String s = data.toString().trim();
        try {
            // A space past the first character means the timestamp escape form. A colon without a
            // space means the time form hh:mm:ss. Anything else must be the date form yyyy-mm-dd.
            return s.indexOf(' ') > 0 ? Timestamp.valueOf(s)
                : s.indexOf(':') > 0 ? new Timestamp(java.sql.Time.valueOf(s).getTime())
                : new Timestamp(java.sql.Date.valueOf(s).getTime());
        } catch (IllegalArgumentException e) {
            throw conversionError("Timestamp", exceptions); //$NON-NLS-1$
        }
    }

    private SQLException conversionError(String target, BaseExceptions exceptions) {
        // Callers get here only after checking isNull, so data is not null.
        return exceptions.getException(ERR_CONVERSION, new String[] {data.toString(), target}, INVALID_CHARACTER_VALUE);
    }
}
