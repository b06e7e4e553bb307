/*
 * Implements the import settings on EMF's dynamic object. Each getter and setter passes the
 * matching attribute of JdbcPackageImpl to eGet or eSet, so the values live in the dynamic
 * object's feature slots, not in Java fields. The attributes are looked up through the package
 * singleton on every call. The flags are boxed on the way in and unboxed on the way out.
 */
package com.brabelia.modeler.jdbc.impl;

import com.brabelia.modeler.jdbc.CaseConversion;
import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.JdbcPackage;
import com.brabelia.modeler.jdbc.SourceNames;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * A {@link JdbcImportSettings} whose values are held by the dynamic object.
 */
public class JdbcImportSettingsImpl extends DynamicEObjectImpl implements JdbcImportSettings {

    /**
     * Reading JdbcPackage.eINSTANCE builds and registers the package the first time, so the
     * attribute fields read through it are filled in by createContents.
     */
    private static JdbcPackageImpl pkg() {
        return (JdbcPackageImpl)JdbcPackage.eINSTANCE;
    }

    /**
     * Package-private: instances come from JdbcFactoryImpl.create, which passes the package's
     * JdbcImportSettings class.
     */
    JdbcImportSettingsImpl( EClass eClass ) {
        super(eClass);
    }

    /**
     * An unset flag reads as the default literal given in JdbcPackageImpl.createContents; for
     * example, includeForeignKeys gives true and includeProcedures gives false until they are set.
     */
    private boolean getBoolean( EAttribute attribute ) {
        return ((Boolean)eGet(attribute)).booleanValue();
    }

    private void setBoolean( EAttribute attribute,
                             boolean value ) {
        // Boolean.valueOf hands eSet the shared Boolean.TRUE or Boolean.FALSE rather than a new
        // object.
        eSet(attribute, Boolean.valueOf(value));
    }

    /**
     * Both list attributes are many-valued, so eGet returns the object's own list; adding or
     * removing entries changes the settings directly, which is why there are no setters.
     */
    public EList getExcludedObjectPaths() {
        return (EList)eGet(pkg().jdbcImportSettings_ExcludedObjectPaths);
    }

    public EList getIncludedTableTypes() {
        return (EList)eGet(pkg().jdbcImportSettings_IncludedTableTypes);
    }

    public boolean isCreateCatalogsInModel() {
        return getBoolean(pkg().jdbcImportSettings_CreateCatalogsInModel);
    }

    public void setCreateCatalogsInModel( boolean value ) {
        setBoolean(pkg().jdbcImportSettings_CreateCatalogsInModel, value);
    }

    public boolean isCreateSchemasInModel() {
        return getBoolean(pkg().jdbcImportSettings_CreateSchemasInModel);
    }

    public void setCreateSchemasInModel( boolean value ) {
        setBoolean(pkg().jdbcImportSettings_CreateSchemasInModel, value);
    }

    public CaseConversion getConvertCaseInModel() {
        // The cast holds because createEnum gives each literal of the enumeration its
        // CaseConversion constant as its instance; eSet likewise takes the constant itself.
        return (CaseConversion)eGet(pkg().jdbcImportSettings_ConvertCaseInModel);
    }

    public void setConvertCaseInModel( CaseConversion value ) {
        eSet(pkg().jdbcImportSettings_ConvertCaseInModel, value);
    }

    public SourceNames getGenerateSourceNamesInModel() {
        return (SourceNames)eGet(pkg().jdbcImportSettings_GenerateSourceNamesInModel);
    }

    public void setGenerateSourceNamesInModel( SourceNames value ) {
        eSet(pkg().jdbcImportSettings_GenerateSourceNamesInModel, value);
    }

    public boolean isIncludeForeignKeys() {
        return getBoolean(pkg().jdbcImportSettings_IncludeForeignKeys);
    }

    public void setIncludeForeignKeys( boolean value ) {
        setBoolean(pkg().jdbcImportSettings_IncludeForeignKeys, value);
    }

    public boolean isIncludeIndexes() {
        return getBoolean(pkg().jdbcImportSettings_IncludeIndexes);
    }

    public void setIncludeIndexes( boolean value ) {
        setBoolean(pkg().jdbcImportSettings_IncludeIndexes, value);
    }

    public boolean isIncludeUniqueIndexes() {
        return getBoolean(pkg().jdbcImportSettings_IncludeUniqueIndexes);
    }

    public void setIncludeUniqueIndexes( boolean value ) {
        setBoolean(pkg().jdbcImportSettings_IncludeUniqueIndexes, value);
    }

    public boolean isIncludeApproximateIndexes() {
        return getBoolean(pkg().jdbcImportSettings_IncludeApproximateIndexes);
    }

    public void setIncludeApproximateIndexes( boolean value ) {
        setBoolean(pkg().jdbcImportSettings_IncludeApproximateIndexes, value);
    }

    public boolean isIncludeProcedures() {
        return getBoolean(pkg().jdbcImportSettings_IncludeProcedures);
    }

    public void setIncludeProcedures( boolean value ) {
        setBoolean(pkg().jdbcImportSettings_IncludeProcedures, value);
    }

}
