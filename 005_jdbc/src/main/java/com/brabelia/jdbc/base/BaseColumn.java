package com.brabelia.jdbc.base;

import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;

/**
 * The description of a column of a result set, as the driver reads it from its server.
 */
public class BaseColumn {

    public String name;
    public String label;
    public String typeName;
    public String tableName;
    /**
     * Precision, scale and display size stay 0 until the server's description sets them.
     */
    public int precision;
    public int scale;
    public int displaySize;
    /** One of the DatabaseMetaData.typePred values. */
    public int isSearchable = DatabaseMetaData.typeSearchable;
    /** One of the ResultSetMetaData.column... nullability values. */
    public int isNullable = ResultSetMetaData.columnNullableUnknown;
    /** The BaseData type of the column's values. */
    public int baseDataType;
    /**
     * Until set, a column counts as signed, writable, not read-only and not case-sensitive.
     */
    public boolean isSigned = true;
    public boolean isCaseSensitive;
    public boolean isAutoIncrement;
    public boolean isWritable = true;
    public boolean isReadOnly;
    public boolean isCurrency;

    /**
     * Holds a java.sql.Types value, apart from baseDataType, which holds the BaseData type.
     */
    private int type;

    /**
     * Sets the column's java.sql.Types type.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
