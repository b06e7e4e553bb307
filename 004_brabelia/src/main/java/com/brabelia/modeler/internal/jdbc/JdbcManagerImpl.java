package com.brabelia.modeler.internal.jdbc;

import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.jdbc.JdbcDriver;
import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcManager;
import com.brabelia.modeler.jdbc.JdbcSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The {@link JdbcManager} over the driver definitions and driver jars of a folder.
 * <p>
 * Finding drivers and opening connections are not written yet: {@link #findDrivers(JdbcSource)},
 * {@link #findDrivers(String)} and {@link #createConnection} throw UnsupportedOperationException.
 * </p>
 */
public class JdbcManagerImpl implements JdbcManager {

    /**
     * Creates a manager.
     * @param name the name of the manager
     * @param folder the folder holding the driver definitions and driver jars
     * @param container the container of the models
     */
    public static JdbcManagerImpl create( String name,
                                          File folder,
                                          Container container ) throws JdbcException {
        return new JdbcManagerImpl(name, folder, container);
    }

    private final String name;
    private final File folder;
    private final Container container;

    private JdbcManagerImpl( String name,
                             File folder,
                             Container container ) {
        this.name = name;
        this.folder = folder;
        this.container = container;
    }

    public JdbcDriver[] findDrivers( JdbcSource source ) {
        throw new UnsupportedOperationException();
    }

    public JdbcDriver[] findDrivers( String driverName ) {
        throw new UnsupportedOperationException();
    }

    public Connection createConnection( JdbcSource source,
                                        JdbcDriver driver,
                                        String password ) throws JdbcException, SQLException {
        throw new UnsupportedOperationException();
    }

    public JdbcFactory getFactory() {
        return JdbcFactory.eINSTANCE;
    }

}
