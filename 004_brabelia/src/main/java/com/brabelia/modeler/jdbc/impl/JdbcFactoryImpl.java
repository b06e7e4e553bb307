package com.brabelia.modeler.jdbc.impl;

import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.JdbcPackage;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the JDBC model as typed objects, also when a model is loaded, and reads
 * the values of its enumerations as the constants of their Java enums.
 */
public class JdbcFactoryImpl extends EFactoryImpl implements JdbcFactory {

    /**
     * Package-private: the factory is made only by JdbcPackageImpl, which passes it to its
     * superclass constructor.
     */
    JdbcFactoryImpl() {
        super();
    }

    /**
     * Classes are matched by identity with the package's own EClasses, so loaded objects get the
     * typed implementations. Any other class gets a dynamic object.
     */
    public EObject create( EClass eClass ) {
        JdbcPackageImpl pkg = (JdbcPackageImpl)getEPackage();
        if ( eClass == pkg.jdbcSource ) {
            return new JdbcSourceImpl(eClass);
        }
        if ( eClass == pkg.jdbcSourceProperty ) {
            return new JdbcSourcePropertyImpl(eClass);
        }
        if ( eClass == pkg.jdbcImportSettings ) {
            return new JdbcImportSettingsImpl(eClass);
        }
        return super.create(eClass);
    }

    /**
     * A value of CaseConversion or SourceNames is read as the Java enum constant of its literal.
     */
    public Object createFromString( EDataType eDataType,
                                    String value ) {
        // The superclass reads an enumeration value as its EEnumLiteral and throws on an unknown
        // literal. The literal's instance is the Java constant set by createEnum.
        Object result = super.createFromString(eDataType, value);
        if ( eDataType instanceof EEnum && result != null ) {
            return ((EEnumLiteral)result).getInstance();
        }
        return result;
    }

    public JdbcSource createJdbcSource() {
        return (JdbcSource)create(((JdbcPackageImpl)JdbcPackage.eINSTANCE).jdbcSource);
    }

    public JdbcSourceProperty createJdbcSourceProperty() {
        return (JdbcSourceProperty)create(((JdbcPackageImpl)JdbcPackage.eINSTANCE).jdbcSourceProperty);
    }

    public JdbcImportSettings createJdbcImportSettings() {
        return (JdbcImportSettings)create(((JdbcPackageImpl)JdbcPackage.eINSTANCE).jdbcImportSettings);
    }

}
