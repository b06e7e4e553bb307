package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;

/**
 * <p><code>InformixColumns</code> represent a set of
 * <code>InformixColumn</code> objects.
 */
public class InformixColumns extends BaseColumns {
    private static String footprint = "$Revision:   3.0.8.0  $";

    /**
     * Sets an int value on the column at the specified index.
     * @param index the position of the <code>BaseColumn</code> to set the int
     */
    public void setInt(int index, int d) {
        // Every element is assumed to be an InformixColumn; any other BaseColumn makes the cast
        // throw.
        InformixColumn column = (InformixColumn)get(index);
        column.data = new Integer(d);
        column.baseDataType = BaseData.INTEGER;
    }

    /**
     * Sets a String value on the column at the specified index.
     * @param index the position of the <code>BaseColumn</code> to set the string
     */
    public void setString(int index, String s) {
        setObject(index, s, BaseData.STRING);
    }

    /**
     * Trims the String value on the column at the specified index.
     * @param index the position of the <code>BaseColumn</code> to set the string
     */
    public void trimString(int index) {
        // Requires the stored data to be a non-null String, since getString casts it and trim is
        // called on the result.
        setObject(index, getString(index).trim(), BaseData.STRING);
    }

    /**
     * Sets an object value on the column at the specified index.
     * @param index the position of the <code>BaseColumn</code> to set the object
     * @param data the object to be set
     * @param type the base data type because it can't be determined from the Object
     */
    public void setObject(int index, Object data, int type) {
        InformixColumn column = (InformixColumn)get(index);
        column.data = data;
        column.baseDataType = type;
    }

    /**
     * Returns the int value of the column at the specified index.
     * @param index the position of the <code>BaseColumn</code> to read
     * @return int the integer value of the column
     */
    public int getInt(int index) {
        // Parses the string form, so it accepts an Integer or a numeric String; anything else
        // throws NumberFormatException.
        return Integer.parseInt(((InformixColumn)get(index)).data.toString());
    }

    /**
     * Returns the string value of the column at the specified index.
     * @param index the position of the <code>BaseColumn</code> to read
     * @return String the string value of the column
     */
    public String getString(int index) {
        return (String)(((InformixColumn)get(index)).data);
    }

    /**
     * Returns the object value of the column at the specified index.
     * @param index the position of the <code>BaseColumn</code> to read
     * @return Object the object value of the column
     */
    public Object getObject(int index) {
        return ((InformixColumn)get(index)).data;
    }
}
