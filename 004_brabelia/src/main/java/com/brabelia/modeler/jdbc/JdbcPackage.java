package com.brabelia.modeler.jdbc;

import com.brabelia.modeler.jdbc.impl.JdbcPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EPackage;

/**
 * The JDBC model: {@link JdbcSource}, {@link JdbcSourceProperty} and {@link JdbcImportSettings}.
 * The package is registered under its namespace URI when it is first used.
 */
public interface JdbcPackage extends EPackage {

    /**
     * Built once, by the initializer of this field: init creates, registers and freezes the
     * package. JdbcFactory.eINSTANCE is taken from it.
     */
    JdbcPackage eINSTANCE = JdbcPackageImpl.init();

    /**
     * These getters return the attributes of JdbcImportSettings, for eGet, eSet and notifications
     * by feature.
     */
    EAttribute getJdbcImportSettings_CreateCatalogsInModel();

    EAttribute getJdbcImportSettings_CreateSchemasInModel();

    EAttribute getJdbcImportSettings_ConvertCaseInModel();

    EAttribute getJdbcImportSettings_GenerateSourceNamesInModel();

    EAttribute getJdbcImportSettings_IncludedTableTypes();

    EAttribute getJdbcImportSettings_IncludeForeignKeys();

    EAttribute getJdbcImportSettings_IncludeIndexes();

    EAttribute getJdbcImportSettings_IncludeProcedures();

    EAttribute getJdbcImportSettings_IncludeApproximateIndexes();

    EAttribute getJdbcImportSettings_IncludeUniqueIndexes();

    EAttribute getJdbcImportSettings_ExcludedObjectPaths();

}
