/*
 * Holds an import's include switches as plain fields, with no checks and no links between them.
 * JdbcDatabaseImpl keeps one of these and reads the table types from it when it lists tables.
 */
package com.brabelia.modeler.jdbc.metadata.impl;

import com.brabelia.modeler.jdbc.metadata.Includes;

/**
 * The {@link Includes} of a {@link JdbcDatabaseImpl}: by default foreign keys and all indexes of
 * tables of every type, and no procedures.
 */
class IncludesImpl implements Includes {

    /**
     * Foreign keys, indexes and approximate index data stay on unless switched off; unique-only
     * indexes and procedures start off.
     */
    private boolean includeForeignKeys = true;
    private boolean includeIndexes = true;
    private boolean approximateIndexes = true;
    private boolean uniqueIndexesOnly;
    private boolean includeProcedures;
    /**
     * Starts as null. readTables passes null on to getTables, and collectTables treats it as every
     * table type.
     */
    private String[] includedTableTypes;

    public boolean isIncludeForeignKeys() {
        return includeForeignKeys;
    }

    public void setIncludeForeignKeys( boolean includeForeignKeys ) {
        this.includeForeignKeys = includeForeignKeys;
    }

    public boolean isIncludeIndexes() {
        return includeIndexes;
    }

    public void setIncludeIndexes( boolean includeIndexes ) {
        this.includeIndexes = includeIndexes;
    }

    public boolean isApproximateIndexes() {
        return approximateIndexes;
    }

    public void setApproximateIndexes( boolean approximateIndexes ) {
        this.approximateIndexes = approximateIndexes;
    }

    public boolean isUniqueIndexesOnly() {
        return uniqueIndexesOnly;
    }

    public void setUniqueIndexesOnly( boolean uniqueIndexesOnly ) {
        this.uniqueIndexesOnly = uniqueIndexesOnly;
    }

    public boolean isIncludeProcedures() {
        return includeProcedures;
    }

    public void setIncludeProcedures( boolean includeProcedures ) {
        this.includeProcedures = includeProcedures;
    }

    /**
     * Returns the array that was set, not a copy, so later changes made to it by either side show
     * up here.
     */
    public String[] getIncludedTableTypes() {
        return includedTableTypes;
    }

    public void setIncludedTableTypes( String[] tableTypes ) {
        this.includedTableTypes = tableTypes;
    }

}
