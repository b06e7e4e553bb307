package com.brabelia.modeler.noplugin.relational.data;

/**
 * A column to be made, or named by a key.
 */
public class ColumnData extends RelationalEntityData {

    private final String nativeType;

    /**
     * When a key names this column, only the name counts, matched ignoring case against the
     * table's columns.
     */
    public ColumnData( String name, String nameInSource, String nativeType ) {
        super(name, nameInSource);
        this.nativeType = nativeType;
    }

    /**
     * @return the name of the column's type in the source, or null if it is not known
     */
    public String getNativeType() {
        return nativeType;
    }
}
