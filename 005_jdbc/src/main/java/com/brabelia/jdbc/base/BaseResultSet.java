/*
 * Reads a statement's rows forward only: next asks the impl result set to fetch the next row and
 * remembers whether one came, and the column getters read the current row through getData, which
 * checks that the result set is open, on a row and given a valid column before reading, and
 * records the value's null state for wasNull. Few conversions are done here: short comes from int,
 * long and double from BigDecimal, and Date and Time from Timestamp. Getters by label first
 * resolve the label with findColumn, then use the getter by number.
 */
package com.brabelia.jdbc.base;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The java.sql.ResultSet of a statement (through BaseInterfaceProxy): a forward-only reader of
 * the rows that the driver's impl result set fetches.
 */
public class BaseResultSet {

    /**
     * SQLState of the errors for a closed result set or one not on a row.
     */
    private static final String INVALID_STATE = "HY010"; //$NON-NLS-1$
    /**
     * SQLState of the errors for an unknown column label or number.
     */
    private static final String INVALID_COLUMN = "42S22"; //$NON-NLS-1$

    private Statement statement;
    private BaseImplResultSet implResultSet;
    private BaseExceptions exceptions;
    private ResultSet proxy;
    /**
     * False before the first next and after the last row, so getData then throws ERR_NO_ROW.
     */
    private boolean onRow;
    private boolean closed;
    /**
     * The null state of the last column read; it changes only when getData reads a value.
     */
    private boolean wasNull;

    /**
     * Errors are built with the impl result set's exceptions, and the proxy is made once here and
     * handed out by getProxy.
     */
    BaseResultSet(Statement statement, BaseImplResultSet implResultSet) {
        this.statement = statement;
        this.implResultSet = implResultSet;
        exceptions = implResultSet.exceptions;
        proxy = (ResultSet)BaseInterfaceProxy.create(ResultSet.class, this);
    }

    ResultSet getProxy() {
        return proxy;
    }

    public boolean next() throws SQLException {
        checkOpen();
        // The fetch result becomes onRow, so once no row is left, reads fail until the result set
        // is closed.
        onRow = implResultSet.fetchAtPosition(BaseImplResultSet.NEXT);
        return onRow;
    }

    /**
     * A second close does nothing; after close, next and the getters throw ERR_CLOSED, while
     * getMetaData, findColumn and getWarnings do not check.
     */
    public void close() throws SQLException {
        if (!closed) {
            implResultSet.close();
            closed = true;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public Statement getStatement() {
        return statement;
    }

    public ResultSetMetaData getMetaData() {
        return (ResultSetMetaData)BaseInterfaceProxy.create(ResultSetMetaData.class, new BaseResultSetMetaData(implResultSet.getColumnDescriptions()));
    }

    /**
     * Labels are compared ignoring case and the first match wins: with labels ID, NAME and name,
     * "name" gives 2; no match throws ERR_NO_COLUMN with the label.
     */
    public int findColumn(String label) throws SQLException {
        BaseColumns columns = implResultSet.getColumnDescriptions();
        for (int i = 1; i <= columns.size(); i++) {
            if (label.equalsIgnoreCase(columns.get(i).label)) {
                return i;
            }
        }
        throw exceptions.getException(BaseLocalMessages.ERR_NO_COLUMN, new String[] {label}, INVALID_COLUMN);
    }

    public boolean wasNull() {
        return wasNull;
    }

    public SQLWarning getWarnings() {
        return implResultSet.warnings == null ? null : implResultSet.warnings.get();
    }

    public int getType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * Returns the value; a large value as a java.sql.Blob or Clob.
     */
    public Object getObject(int column) throws SQLException {
        // Large values are wrapped by getBlob or getClob, which read the column again through
        // getData.
        Object value = getData(column).getObject();
        return value instanceof BaseImplBlob ? getBlob(column) : value instanceof BaseImplClob ? getClob(column) : value;
    }

    public String getString(int column) throws SQLException {
        return getData(column).getString(-1, exceptions);
    }

    public boolean getBoolean(int column) throws SQLException {
        return getData(column).getBoolean(exceptions);
    }

    public int getInt(int column) throws SQLException {
        return getData(column).getInteger(exceptions);
    }

    public short getShort(int column) throws SQLException {
        // The cast keeps the low 16 bits of the int: 70000 becomes 4464.
        return (short)getInt(column);
    }

    public long getLong(int column) throws SQLException {
        // Goes through BigDecimal, so a fraction is cut off (12.9 gives 12); when getBigDecimal
        // returns null the result is 0.
        BigDecimal d = getBigDecimal(column);
        return d == null ? 0 : d.longValue();
    }

    public double getDouble(int column) throws SQLException {
        BigDecimal d = getBigDecimal(column);
        return d == null ? 0 : d.doubleValue();
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return getData(column).getBigDecimal(exceptions);
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        return getData(column).getTimestamp(exceptions);
    }

    public Date getDate(int column) throws SQLException {
        Timestamp t = getTimestamp(column);
        // Keeps only the date part of the timestamp, read in local date-time terms.
        return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
    }

    public Time getTime(int column) throws SQLException {
        Timestamp t = getTimestamp(column);
        // Keeps the hour, minute and second of the timestamp; the fraction of a second is dropped
        // by Time.valueOf.
        return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime());
    }

    public byte[] getBytes(int column) throws SQLException {
        Object value = getData(column).getObject();
        // A BLOB is read whole, from position 1, with its length cast to int; any other value is
        // cast to byte[].
        if (value instanceof BaseImplBlob) {
            return ((BaseImplBlob)value).getBytes(1, (int)((BaseImplBlob)value).length());
        }
        return (byte[])value;
    }

    public Blob getBlob(int column) throws SQLException {
        Object blob = getData(column).getObject();
        // The column's value object itself is wrapped as the Blob; a null value stays null.
        return blob == null ? null : (Blob)BaseInterfaceProxy.create(Blob.class, blob);
    }

    public Clob getClob(int column) throws SQLException {
        Object clob = getData(column).getObject();
        return clob == null ? null : (Clob)BaseInterfaceProxy.create(Clob.class, clob);
    }

    public Object getObject(String label) throws SQLException {
        return getObject(findColumn(label));
    }

    public String getString(String label) throws SQLException {
        return getString(findColumn(label));
    }

    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }

    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    /**
     * The closed check comes before the row check, so a closed result set reports ERR_CLOSED even
     * when off a row.
     */
    private BaseData getData(int column) throws SQLException {
        checkOpen();
        if (!onRow) {
            throw exceptions.getException(BaseLocalMessages.ERR_NO_ROW, INVALID_STATE);
        }
        // Columns run from 1 to the column count: with 3 columns, 0 and 4 both throw ERR_NO_COLUMN
        // with the number.
        if (column < 1 || column > implResultSet.getColumnDescriptions().size()) {
            throw exceptions.getException(BaseLocalMessages.ERR_NO_COLUMN, new String[] {Integer.toString(column)}, INVALID_COLUMN);
        }
        BaseData data = implResultSet.getData(column, -1);
        wasNull = data.isNull();
        return data;
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.getException(BaseLocalMessages.ERR_CLOSED, INVALID_STATE);
        }
    }
}
