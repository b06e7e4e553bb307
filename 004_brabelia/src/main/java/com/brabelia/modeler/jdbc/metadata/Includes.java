package com.brabelia.modeler.jdbc.metadata;

/**
 * Which kinds of metadata objects an import reads from the source database.
 */
public interface Includes {

    boolean isIncludeForeignKeys();

    void setIncludeForeignKeys( boolean includeForeignKeys );

    boolean isIncludeIndexes();

    /**
     * When false, neither the unique-only nor the approximate flag has any effect.
     */
    void setIncludeIndexes( boolean includeIndexes );

    boolean isApproximateIndexes();

    /**
     * Whether index information may be approximate, as in
     * {@link java.sql.DatabaseMetaData#getIndexInfo(String, String, String, boolean, boolean)}.
     */
    void setApproximateIndexes( boolean approximateIndexes );

    boolean isUniqueIndexesOnly();

    /**
     * True to read only unique indexes; it is passed as the unique argument of getIndexInfo.
     */
    void setUniqueIndexesOnly( boolean uniqueIndexesOnly );

    boolean isIncludeProcedures();

    void setIncludeProcedures( boolean includeProcedures );

    /**
     * @return the table types to read, or null for all
     */
    String[] getIncludedTableTypes();

    /**
     * @param tableTypes the table types to read, spelled as the driver reports them
     */
    void setIncludedTableTypes( String[] tableTypes );

}
