/*
 * Stores the values of a JdbcSource in a dynamic EMF object rather than in Java fields. Each
 * getter passes a feature from the package singleton to eGet and casts the result, and each setter
 * passes that feature and the new value to eSet.
 */
package com.brabelia.modeler.jdbc.impl;

import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.JdbcPackage;
import com.brabelia.modeler.jdbc.JdbcSource;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * A {@link JdbcSource} whose values are held by the dynamic object.
 */
public class JdbcSourceImpl extends DynamicEObjectImpl implements JdbcSource {

    /**
     * Looks up the package singleton on every call. The cast needs JdbcPackage.eINSTANCE to be a
     * JdbcPackageImpl, whose fields name the features; otherwise it throws a ClassCastException.
     */
    private static JdbcPackageImpl pkg() {
        return (JdbcPackageImpl)JdbcPackage.eINSTANCE;
    }

    /**
     * Package-private, so only code in this package can create one, passing the EClass the dynamic
     * object is built on.
     */
    JdbcSourceImpl( EClass eClass ) {
        super(eClass);
    }

    public void setName( String name ) {
        eSet(pkg().jdbcSource_Name, name);
    }

    public String getDriverName() {
        return (String)eGet(pkg().jdbcSource_DriverName);
    }

    public void setDriverName( String driverName ) {
        eSet(pkg().jdbcSource_DriverName, driverName);
    }

    public String getDriverClass() {
        return (String)eGet(pkg().jdbcSource_DriverClass);
    }

    public void setDriverClass( String driverClass ) {
        eSet(pkg().jdbcSource_DriverClass, driverClass);
    }

    public String getUsername() {
        return (String)eGet(pkg().jdbcSource_Username);
    }

    public void setUsername( String username ) {
        eSet(pkg().jdbcSource_Username, username);
    }

    public String getUrl() {
        return (String)eGet(pkg().jdbcSource_Url);
    }

    public void setUrl( String url ) {
        eSet(pkg().jdbcSource_Url, url);
    }

    /**
     * There is no setter for properties, so callers work on the list that eGet returns.
     */
    public EList getProperties() {
        return (EList)eGet(pkg().jdbcSource_Properties);
    }

    public JdbcImportSettings getImportSettings() {
        return (JdbcImportSettings)eGet(pkg().jdbcSource_ImportSettings);
    }

    public void setImportSettings( JdbcImportSettings importSettings ) {
        eSet(pkg().jdbcSource_ImportSettings, importSettings);
    }

}
