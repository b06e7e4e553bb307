package com.brabelia.modeler.noplugin.relational.data;

import java.util.List;

/**
 * A view to be made: a table defined by a query. With no columns given, its columns are the ones
 * that the query selects.
 */
public class VirtualTableData extends RelationalEntityData {

    private final List columns;
    private final String sql;
    /**
     * True by default, matching the supportsUpdate default of the metamodel.
     */
    private boolean supportsUpdate = true;

    /**
     * @param columns the {@link ColumnData} of the view, or null for those of the query
     */
    public VirtualTableData( String name, String nameInSource, List columns, String sql ) {
        super(name, nameInSource);
        // Held as given; null here makes the generator derive the columns from the sql.
        this.columns = columns;
        this.sql = sql;
    }

    public List getColumns() {
        return columns;
    }

    public String getSql() {
        return sql;
    }

    public boolean isSupportsUpdate() {
        return supportsUpdate;
    }

    public void setSupportsUpdate( boolean supportsUpdate ) {
        this.supportsUpdate = supportsUpdate;
    }
}
