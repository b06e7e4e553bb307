package com.brabelia.modeler.jdbc;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The options of an import from a {@link JdbcSource}, kept with the source so that later imports
 * use them again.
 */
public interface JdbcImportSettings extends EObject {

    /**
     * @return the paths (Strings) of the objects left out of the import; never null
     */
    EList getExcludedObjectPaths();

    /**
     * @return the table types (Strings) to import; never null
     */
    EList getIncludedTableTypes();

    /**
     * When never set, catalogs and schemas are created, and foreign keys, indexes and approximate
     * indexes are included. The defaults come from JdbcPackageImpl.
     */
    boolean isCreateCatalogsInModel();

    void setCreateCatalogsInModel( boolean value );

    boolean isCreateSchemasInModel();

    void setCreateSchemasInModel( boolean value );

    /**
     * @return the case conversion, or null for none
     */
    CaseConversion getConvertCaseInModel();

    void setConvertCaseInModel( CaseConversion value );

    /**
     * @return which source names the model records, or null for none
     */
    SourceNames getGenerateSourceNamesInModel();

    void setGenerateSourceNamesInModel( SourceNames value );

    boolean isIncludeForeignKeys();

    void setIncludeForeignKeys( boolean value );

    boolean isIncludeIndexes();

    void setIncludeIndexes( boolean value );

    /**
     * Unique indexes and procedures default to false, unlike the other flags.
     */
    boolean isIncludeUniqueIndexes();

    void setIncludeUniqueIndexes( boolean value );

    boolean isIncludeApproximateIndexes();

    void setIncludeApproximateIndexes( boolean value );

    boolean isIncludeProcedures();

    void setIncludeProcedures( boolean value );

}
