package com.brabelia.modeler.noplugin.relational;

import com.brabelia.modeler.noplugin.relational.data.ColumnData;
import com.brabelia.modeler.noplugin.relational.data.ForeignKeyData;
import com.brabelia.modeler.noplugin.relational.data.PrimaryKeyData;
import com.brabelia.modeler.noplugin.relational.data.VirtualTableData;

import java.util.List;

/**
 * Creates the data from which a relational model is made.
 */
public final class RelationalDataFactory {

    private RelationalDataFactory() {
    }

    /**
     * @param columns the {@link ColumnData} of the view, or null for the columns that
     * <code>sql</code> selects
     */
    public static VirtualTableData createVirtualTableData( String name, String nameInSource, List columns, String sql ) {
        // The list is held as given, not copied, so later changes to it show in the data.
        return new VirtualTableData(name, nameInSource, columns, sql);
    }

    /**
     * The argument order is name, table name, then name in source.
     */
    public static PrimaryKeyData createPrimaryKeyData( String name, String tableName, String nameInSource ) {
        return new PrimaryKeyData(name, tableName, nameInSource);
    }

    /**
     * The referred key is set afterwards with setUniqueKeyData, and columns are added to the
     * returned data.
     */
    public static ForeignKeyData createForeignKeyData( String name, String tableName, String nameInSource ) {
        return new ForeignKeyData(name, tableName, nameInSource);
    }

    /**
     * @param nativeType the name of the column's type in the source, or null if it is not known
     */
    public static ColumnData createColumnData( String name, String nameInSource, String nativeType ) {
        return new ColumnData(name, nameInSource, nativeType);
    }
}
