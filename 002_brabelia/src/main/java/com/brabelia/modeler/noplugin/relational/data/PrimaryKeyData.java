package com.brabelia.modeler.noplugin.relational.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A primary key to be made on the table of the given name, over the columns added.
 */
public class PrimaryKeyData extends RelationalEntityData {

    private final String tableName;
    /**
     * List order is key order. Names not found in the table are dropped when the key is made.
     */
    private final List columns = new ArrayList();

    public PrimaryKeyData( String name, String tableName, String nameInSource ) {
        super(name, nameInSource);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumn( ColumnData column ) {
        columns.add(column);
    }

    /**
     * @return the {@link ColumnData} of the key's columns, in order
     */
    public List getColumns() {
        // The live list, not a copy.
        return columns;
    }
}
