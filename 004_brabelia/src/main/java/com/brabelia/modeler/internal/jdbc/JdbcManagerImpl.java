package com.brabelia.modeler.internal.jdbc;

import com.brabelia.dqp.tools.mmshell.config.SourceType;
import com.brabelia.dqp.tools.mmshell.config.TypeMappingLoader;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.jdbc.JdbcDriver;
import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcManager;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The {@link JdbcManager} over the driver definitions and driver jars of a folder. The drivers are
 * those of the source types in the folder's typeMappings.xml: each is named by, and implemented by,
 * its type's driver class. Driver classes are loaded from the jars in the folder, or else from the
 * class path.
 */
public class JdbcManagerImpl implements JdbcManager {

    /** The file of the folder that names the source types and their drivers. */
    public static final String TYPE_MAPPINGS_FILE = "typeMappings.xml"; //$NON-NLS-1$

    /**
     * Creates a manager.
     * @param name the name of the manager
     * @param folder the folder holding the driver definitions and driver jars
     * @param container the container of the models
     * @throws JdbcException if the driver definitions cannot be read
     */
    public static JdbcManagerImpl create( String name,
                                          File folder,
                                          Container container ) throws JdbcException {
        JdbcManagerImpl mgr = new JdbcManagerImpl(name, folder, container);
        File file = new File(folder, TYPE_MAPPINGS_FILE);
        // A missing file is not an error. The manager then has no defined drivers, and
        // findDrivers(JdbcSource) falls back to the source's own driver class.
        if (file.exists()) {
            TypeMappingLoader loader = new TypeMappingLoader(file);
            try {
                loader.loadTypeMappingsFile();
            } catch (Exception e) {
                // Any failure while reading, checked or not, becomes a JdbcException naming the
                // file.
                throw error(ModelerCore.Util.getString("JdbcManagerImpl.cannotReadDrivers", file, e.getMessage()), e); //$NON-NLS-1$
            }
            for (Iterator iter = loader.getTypes().iterator(); iter.hasNext();) {
                SourceType type = (SourceType)iter.next();
                // The type's driver string is both the name and the class name. For example, type
                // "X" with driver "a.b.D" gives a driver named "a.b.D", implemented by a.b.D, and
                // also found as "X" through its type name.
                mgr.drivers.add(new JdbcDriverImpl(type.getDriver(), type.getName(), type.getDriver()));
            }
        }
        return mgr;
    }

    static JdbcException error( String message,
                                Throwable cause ) {
        // The status code is always 0. The message and the cause carry the detail.
        return new JdbcException(new Status(IStatus.ERROR, ModelerCore.PLUGIN_ID, 0, message, cause));
    }

    private final String name;
    private final File folder;
    private final Container container;
    private final List drivers = new ArrayList();
    /**
     * Null until the first connection. After that it is cached, so jars added to the folder later
     * are not seen.
     */
    private ClassLoader loader;

    private JdbcManagerImpl( String name,
                             File folder,
                             Container container ) {
        this.name = name;
        this.folder = folder;
        this.container = container;
    }

    /**
     * @return the drivers named as the source's driver, or implemented by its driver class; when
     * none is defined, a driver of the source's driver class
     */
    public JdbcDriver[] findDrivers( JdbcSource source ) {
        List result = new ArrayList();
        for (Iterator iter = drivers.iterator(); iter.hasNext();) {
            JdbcDriver driver = (JdbcDriver)iter.next();
            // Matching is case-sensitive here, unlike findDrivers(String). A driver that matches
            // both by name and by class is added only once.
            if (driver.getName().equals(source.getDriverName())
                || driver.getPreferredDriverClassName().equals(source.getDriverClass())) {
                result.add(driver);
            }
        }
        // The fallback driver is not added to the manager's list, and a new one is made on each
        // call. It is named by the source's driver name, or else by its class. With neither a
        // match nor a class, the result is an empty array.
        if (result.isEmpty() && source.getDriverClass() != null) {
            result.add(new JdbcDriverImpl(source.getDriverName() == null ? source.getDriverClass() : source.getDriverName(), null,
                                          source.getDriverClass()));
        }
        return (JdbcDriver[])result.toArray(new JdbcDriver[result.size()]);
    }

    /**
     * @param driverName the name of a driver, or of the source type that names it, ignoring case
     */
    public JdbcDriver[] findDrivers( String driverName ) {
        List result = new ArrayList();
        for (Iterator iter = drivers.iterator(); iter.hasNext();) {
            JdbcDriverImpl driver = (JdbcDriverImpl)iter.next();
            // driverName may not be null, since its equalsIgnoreCase is called. A null type name
            // simply fails to match.
            if (driver.getName().equalsIgnoreCase(driverName) || driverName.equalsIgnoreCase(driver.getTypeName())) {
                result.add(driver);
            }
        }
        return (JdbcDriver[])result.toArray(new JdbcDriver[result.size()]);
    }

    /**
     * Connects with the source's properties, its user name and the password as the connection
     * properties.
     * @throws JdbcException if the driver class cannot be loaded or does not accept the URL
     */
    public Connection createConnection( JdbcSource source,
                                        JdbcDriver driver,
                                        String password ) throws JdbcException, SQLException {
        String className = driver.getPreferredDriverClassName();
        Driver impl;
        try {
            // The driver is created directly through the folder's loader rather than looked up
            // through DriverManager. Classes that only that loader can see still work this way.
            impl = (Driver)Class.forName(className, true, getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw error(ModelerCore.Util.getString("JdbcManagerImpl.cannotLoadDriver", className, e.toString()), e); //$NON-NLS-1$
        }
        Properties props = new Properties();
        for (Iterator iter = source.getProperties().iterator(); iter.hasNext();) {
            JdbcSourceProperty prop = (JdbcSourceProperty)iter.next();
            // Entries with a null name or value are skipped, because Properties rejects nulls.
            if (prop.getName() != null && prop.getValue() != null) {
                props.setProperty(prop.getName(), prop.getValue());
            }
        }
        // "user" and "password" are set after the source's properties, so they replace any source
        // property with the same name.
        if (source.getUsername() != null) {
            props.setProperty("user", source.getUsername()); //$NON-NLS-1$
        }
        if (password != null) {
            props.setProperty("password", password); //$NON-NLS-1$
        }
        // An SQLException from the driver passes through unwrapped.
        Connection conn = impl.connect(source.getUrl(), props);
        // Driver.connect returns null, rather than throwing, when the URL is not one it handles.
        if (conn == null) {
            throw error(ModelerCore.Util.getString("JdbcManagerImpl.urlNotAccepted", source.getUrl(), className), null); //$NON-NLS-1$
        }
        return conn;
    }

    /**
     * @return a loader of the jars in the folder, over the loader of this class
     */
    private synchronized ClassLoader getClassLoader() throws Exception {
        // The loader is built once. The method is synchronized so that concurrent first calls do
        // not each build one.
        if (loader == null) {
            List urls = new ArrayList();
            // A null folder, or one that cannot be listed, gives a loader with no jars, so classes
            // come only from the parent.
            File[] files = (folder == null ? null : folder.listFiles());
            for (int i = 0; files != null && i < files.length; ++i) {
                // Matching ignores case, so "DRIVER.JAR" counts. Only files directly in the folder
                // are used, not those in subfolders.
                if (files[i].getName().toLowerCase().endsWith(".jar")) { //$NON-NLS-1$
                    urls.add(files[i].toURI().toURL());
                }
            }
            // URLClassLoader asks the parent first, so a class on this class's path wins over the
            // same class in a jar in the folder.
            loader = new URLClassLoader((URL[])urls.toArray(new URL[urls.size()]), getClass().getClassLoader());
        }
        return loader;
    }

    public JdbcFactory getFactory() {
        return JdbcFactory.eINSTANCE;
    }

}
