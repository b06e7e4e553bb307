package com.brabelia.modeler.jdbc.metadata;

/**
 * Which kinds of metadata objects an import reads from the source database.
 */
public interface Includes {

    void setIncludeForeignKeys( boolean includeForeignKeys );

    void setIncludeIndexes( boolean includeIndexes );

    /**
     * Whether index information may be approximate, as in
     * {@link java.sql.DatabaseMetaData#getIndexInfo(String, String, String, boolean, boolean)}.
     */
    void setApproximateIndexes( boolean approximateIndexes );

    void setUniqueIndexesOnly( boolean uniqueIndexesOnly );

    void setIncludeProcedures( boolean includeProcedures );

    /**
     * @param tableTypes the table types to read, spelled as the driver reports them
     */
    void setIncludedTableTypes( String[] tableTypes );

}
