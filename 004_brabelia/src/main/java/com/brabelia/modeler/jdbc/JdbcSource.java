package com.brabelia.modeler.jdbc;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The connection information of a JDBC source, kept in the source's model: the driver, the URL,
 * the user, the extra connection properties and the settings of the last import.
 */
public interface JdbcSource extends EObject {

    void setName( String name );

    String getDriverName();

    void setDriverName( String driverName );

    String getDriverClass();

    void setDriverClass( String driverClass );

    String getUsername();

    void setUsername( String username );

    String getUrl();

    void setUrl( String url );

    /**
     * @return the contained {@link JdbcSourceProperty} objects; never null
     */
    EList getProperties();

    /**
     * The settings are contained by the source, so they are saved with it. Setting others takes
     * the previous ones out of the source.
     */
    JdbcImportSettings getImportSettings();

    void setImportSettings( JdbcImportSettings importSettings );

}
