package com.brabelia.modeler.jdbc;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the JDBC model ({@link JdbcPackage}).
 */
public interface JdbcFactory extends EFactory {

    /**
     * Reading this builds and registers the JDBC package first, if that has not yet happened.
     */
    JdbcFactory eINSTANCE = (JdbcFactory)JdbcPackage.eINSTANCE.getEFactoryInstance();

    JdbcSource createJdbcSource();

    JdbcSourceProperty createJdbcSourceProperty();

    JdbcImportSettings createJdbcImportSettings();

}
