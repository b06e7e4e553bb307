/*
 * Answers the column questions of a result set from the column descriptions it was given, each
 * method reading one field of the description at the 1-based column number. A few answers are
 * fixed: definitely writable is false, schema and catalog names are empty, and a missing table
 * name is given as an empty string. The descriptions are read when a method is called, not copied
 * at construction.
 */
package com.brabelia.jdbc.base;

/**
 * The java.sql.ResultSetMetaData of a result set (through BaseInterfaceProxy), read from its
 * column descriptions; columns are numbered from 1.
 */
public class BaseResultSetMetaData {

    /**
     * Returned for names the descriptions do not hold.
     */
    private static final String EMPTY = ""; //$NON-NLS-1$

    private BaseColumns columns;

    /**
     * The columns come from BaseResultSet.getMetaData, which makes a new object of this class each
     * time it is called.
     */
    BaseResultSetMetaData(BaseColumns columns) {
        this.columns = columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int column) {
        return columns.get(column).name;
    }

    public String getColumnLabel(int column) {
        return columns.get(column).label;
    }

    public int getColumnType(int column) {
        return columns.get(column).getType();
    }

    public String getColumnTypeName(int column) {
        return columns.get(column).typeName;
    }

    public int getPrecision(int column) {
        return columns.get(column).precision;
    }

    public int getScale(int column) {
        return columns.get(column).scale;
    }

    public int getColumnDisplaySize(int column) {
        return columns.get(column).displaySize;
    }

    public int isNullable(int column) {
        return columns.get(column).isNullable;
    }

    public boolean isSigned(int column) {
        return columns.get(column).isSigned;
    }

    public boolean isCaseSensitive(int column) {
        return columns.get(column).isCaseSensitive;
    }

    public boolean isAutoIncrement(int column) {
        return columns.get(column).isAutoIncrement;
    }

    public boolean isCurrency(int column) {
        return columns.get(column).isCurrency;
    }

    public boolean isSearchable(int column) {
        // The description holds a number here; any nonzero value counts as searchable.
        return columns.get(column).isSearchable != 0;
    }

    public boolean isReadOnly(int column) {
        return columns.get(column).isReadOnly;
    }

    public boolean isWritable(int column) {
        return columns.get(column).isWritable;
    }

    public boolean isDefinitelyWritable(int column) {
        // False for every column, whatever its description says.
        return false;
    }

    public String getTableName(int column) {
        String name = columns.get(column).tableName;
        // A null table name is given as an empty string, never as null.
        return name == null ? EMPTY : name;
    }

    public String getSchemaName(int column) {
        // Neither schema nor catalog is looked up; both are always empty.
        return EMPTY;
    }

    public String getCatalogName(int column) {
        return EMPTY;
    }
}
