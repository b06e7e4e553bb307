/*
 * Stores the source, name and value of a JdbcSourceProperty in a dynamic EMF object, reading each
 * through eGet and writing each through eSet with a feature from the package singleton.
 */
package com.brabelia.modeler.jdbc.impl;

import com.brabelia.modeler.jdbc.JdbcPackage;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * A {@link JdbcSourceProperty} whose values are held by the dynamic object.
 */
public class JdbcSourcePropertyImpl extends DynamicEObjectImpl implements JdbcSourceProperty {

    /**
     * As in JdbcSourceImpl, this cast needs eINSTANCE to be a JdbcPackageImpl.
     */
    private static JdbcPackageImpl pkg() {
        return (JdbcPackageImpl)JdbcPackage.eINSTANCE;
    }

    /**
     * Package-private, so only code in this package can create one.
     */
    JdbcSourcePropertyImpl( EClass eClass ) {
        super(eClass);
    }

    public void setSource( JdbcSource source ) {
        eSet(pkg().jdbcSourceProperty_Source, source);
    }

    public String getName() {
        return (String)eGet(pkg().jdbcSourceProperty_Name);
    }

    public void setName( String name ) {
        eSet(pkg().jdbcSourceProperty_Name, name);
    }

    public String getValue() {
        return (String)eGet(pkg().jdbcSourceProperty_Value);
    }

    public void setValue( String value ) {
        eSet(pkg().jdbcSourceProperty_Value, value);
    }

}
