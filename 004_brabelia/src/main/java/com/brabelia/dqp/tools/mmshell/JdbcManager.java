package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.metamodels.core.ModelType;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.internal.core.resource.xmi.MtkXmiResourceImpl;
import com.brabelia.modeler.internal.jdbc.JdbcManagerImpl;
import com.brabelia.modeler.jdbc.JdbcDriver;
import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;
import com.brabelia.modeler.jdbc.custom.ExcelConnectionHandler;
import com.brabelia.tools.toolshell.ToolShell;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The JdbcManager provides access to functionality for connecting to JDBC sources.
 */
public final class JdbcManager {
    //============================================================================================================================
    // Static Variables

    /**
     * Name of the XML file used to configure the importer processors.
     */
    public static final String PROCESSOR_FILE = "importProcessors.xml";

    /**
     * The element name for the driver class element.
     */
    private static final String DRIVER_ELEM = "driver";

    /**
     * The element name for each importer option.
     */
    private static final String OPTION_ELEM = "option";

    /**
     * The attribute name for the class name.
     */
    private static final String CLASS_ATTR = "class";

    /**
     * The attribute name for the importer option name.
     */
    private static final String NAME_ATTR = "name";

    /**
     * The attribute name for the value.
     */
    private static final String VAL_ATTR = "value";

    /**
     * The actual name of the connection property whose value is the password.
     */
    public static final String PWD = DQPToolsPlugin.UTIL.getString("JdbcManager.password");

    /**
     * The actual name of the connection property whose value is the user name.
     */
    public static final String USER = DQPToolsPlugin.UTIL.getString("JdbcManager.user");

    /**
     * The actual name of the connection property whose value is the URL.
     */
    public static final String URL = DQPToolsPlugin.UTIL.getString("JdbcManager.url");

    /**
     * Lazily created singleton; the field is not synchronized, so concurrent first calls may
     * create more than one instance.
     */
    private static JdbcManager shared;

    /**
     * Creates the shared instance for this class.
     * 
     * @param folder
     *            the folder that contains the JDBC jar files; may not be null
     * @param container
     *            the metadata model container; may not be null
     * @return the shared instance; never null
     * @throws IOException
     *             if there is a problem reading the {@link #PROCESSOR_FILE processor file}
     * @throws JdbcException
     *             if there is a problem discovering the available driver(s).
     * @throws JDOMException
     *             if there is a problem parsing the
     *             {@link #PROCESSOR_FILE processor file}
     */
    public static JdbcManager create(File folder, Container container) throws IOException, JdbcException, JDOMException {
        // Arguments are used only on the first call; later calls return the existing instance and
        // ignore them.
        if (shared == null) {
            shared = new JdbcManager(folder, container);
        }

        return shared;
    }

    /**
     * return the instance singleton
     * 
     * @return JdbcManager singleton
     */
    public static JdbcManager get() {
        // Returns null until create has been called, so callers such as JdbcImporter fail with
        // NullPointerException before then.
        return shared;
    }

    public static JdbcSource getJdbcSource(Resource resource, ToolShell shell) {
        if (resource instanceof MtkXmiResourceImpl) {
            MtkXmiResourceImpl resrc = (MtkXmiResourceImpl)resource;
            URI uri = resrc.getPrimaryMetamodelUri();
            // Only physical models whose primary metamodel is the relational one can carry a JDBC
            // source; for all others null is returned with no error printed.
            if (uri == null || !"http://www.brabelia.com/metamodels/Relational".equals(uri.toString())
                || resrc.getModelType() != ModelType.PHYSICAL_LITERAL) {
                return null;
            }
            Iterator iter = resource.getContents().iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof JdbcSource) {
                    return (JdbcSource)obj;
                }
            }
            // An error is printed only for a relational physical model that lacks a source; null
            // is still returned.
            shell.printlnError(DQPToolsPlugin.UTIL.getString("JdbcManager.noJdbcSource"));
        }
        return null;
    }

    public static String getJdbcSourceType(JdbcSource source) {
        String srcType = null;
        Iterator i = source.getProperties().iterator();
        JdbcSourceProperty prop;
        // The loop does not stop at the first match, so if "sourceType" appears more than once the
        // last value wins.
        while (i.hasNext()) {
            prop = (JdbcSourceProperty)i.next();
            if (prop.getName().equals("sourceType")) {
                srcType = prop.getValue();
            }
        }
        return srcType;
    }

    //============================================================================================================================
    // Methods

    private com.brabelia.modeler.jdbc.JdbcManager mgr;

    private Map driverProcessorMap = new HashMap();

    private Map processorImportOptionsMap = new HashMap();

    /**
     * Creates the manager and loads the importer processor configuration.
     * 
     * @param folder
     *            the folder containing the driver jars to load
     * @throws IOException
     *             if there is a problem accessing the configuration file
     * @throws JdbcException
     *             if there is a problem discovering the available driver(s).
     * @throws JDOMException
     *             if there is a problem parsing the {@link #PROCESSOR_FILE processor file}
     */
    private JdbcManager( final File folder,
                         final Container container ) throws IOException, JdbcException, JDOMException {
        // Driver discovery happens before the configuration file is read, so a missing
        // importProcessors.xml fails construction after drivers were already loaded.
        this.mgr = com.brabelia.modeler.internal.jdbc.JdbcManagerImpl.create("JDBC Manager", folder, container);

        // Load the importer options ...
        Document doc = new SAXBuilder().build(new File(folder, PROCESSOR_FILE));
        String proc;
        Element elem;
        Iterator childIter;
        Iterator procIter = doc.getRootElement().getChildren().iterator();
        // Each child of the root is one processor, named by its class attribute; its driver
        // children map a driver class to it and its option children give name/value defaults.
        while (procIter.hasNext()) {
            elem = (Element)procIter.next();

            // Get the processor name ...
            proc = elem.getAttributeValue(CLASS_ATTR);

            // Now get the driver name and options ...
            childIter = elem.getChildren().iterator();
            while (childIter.hasNext()) {
                elem = (Element)childIter.next();
                final String name = elem.getName();
                if (DRIVER_ELEM.equals(name)) {
                    // A driver listed under several processors ends up mapped to the last one in
                    // the file.
                    driverProcessorMap.put(elem.getAttributeValue("class"), proc);
                } else if (OPTION_ELEM.equals(name)) {
                    // Add the name/value pair for this option ...
                    Map importOptionsMap = (Map)processorImportOptionsMap.get(proc);
                    if (importOptionsMap == null) {
                        importOptionsMap = new HashMap();
                        processorImportOptionsMap.put(proc, importOptionsMap);
                    }
                    importOptionsMap.put(elem.getAttributeValue(NAME_ATTR), elem.getAttributeValue(VAL_ATTR));
                }
            }
        }
    }

    /**
     * Returns the import options for the specified processor (a.k.a., importer).
     * 
     * @param className
     *            the name of the processor; may not be null
     * @return the map of property / default value pairs, or null if the processor has no options
     */
    public Map getImportOptions( final String className ) {
        // Blank names are rejected, unlike an unknown processor, which yields null.
        if ((className == null) || (className.trim().length() == 0)) {
            throw new IllegalArgumentException(DQPToolsPlugin.UTIL.getString("JdbcManager.nullClassName"));
        }

        return (Map)processorImportOptionsMap.get(className);
    }

    /**
     * Returns the importer processor associated with the supplied JDBC driver implementation class.
     * 
     * @param className
     *            the name of the driver class; may not be null
     * @return the name of the processor class; or null if there is no processor for the driver class
     */
    public String getProcessor( final String className ) {
        if ((className == null) || (className.trim().length() == 0)) {
            throw new IllegalArgumentException(DQPToolsPlugin.UTIL.getString("JdbcManager.nullClassName"));
        }

        return (String)driverProcessorMap.get(className);
    }

    public Connection createConnection( final JdbcSource source,
                                        final String password ) throws JdbcException, SQLException {
        if (source == null) {
            throw new IllegalArgumentException(DQPToolsPlugin.UTIL.getString("JdbcManager.nullSource"));
        }

        final JdbcDriver[] drivers = mgr.findDrivers(source);
        // No matching driver yields a null connection rather than an exception, so callers must
        // check for null.
        if ((drivers == null) || (drivers.length == 0)) {
            return null;
        }

        // Special case for the Excel driver
        if (source.getDriverName().equalsIgnoreCase("Excel")) {
            return (Connection)java.lang.reflect.Proxy.newProxyInstance(this.getClass().getClassLoader(),
                                                                        new Class[] {Connection.class},
                                                                        new ExcelConnectionHandler(mgr.createConnection(source,
                                                                                                                        drivers[0],
                                                                                                                        password),
                                                                                                   source.getUrl()));

        }

        // When several drivers match, the first one found is always used.
        return mgr.createConnection(source, drivers[0], password);
    }

    /**
     * Creates a JDBC source EMF object.
     * 
     * @param driverName
     *            the name of the JDBC driver; may not be null
     * @param properties
     *            the properties that will be used to create the connection
     * @return the object representing the source, or null if there is no JDBC driver with the name <code>driverName</code>
     * @throws IllegalArgumentException
     *             if the <code>driverName</code> is null
     */
    public JdbcSource createSource( final String driverName,
                                    final Properties properties ) {
        if ((driverName == null) || (driverName.trim().length() == 0)) {
            throw new IllegalArgumentException(DQPToolsPlugin.UTIL.getString("JdbcManager.nullDriver"));
        }

        // Find the driver ...
        final JdbcSource src = mgr.getFactory().createJdbcSource();
        final JdbcDriver[] drivers = mgr.findDrivers(driverName);
        if ((drivers == null) || (drivers.length == 0)) {
            return null;
        }

        // Create the source ...
        final JdbcDriver driver = drivers[0];
        final String name = driver.getName();
        src.setName(DQPToolsPlugin.UTIL.getString("JdbcManager.connectionInfo", name));
        src.setDriverName(name);
        src.setDriverClass(driver.getPreferredDriverClassName());
        if (properties != null) {
            // URL and user are removed from the caller's Properties, and the password is removed
            // and never stored, so the map is changed by this call and only the rest become source
            // properties.
            src.setUrl((String)properties.remove(URL));
            src.setUsername((String)properties.remove(USER));
            properties.remove(PWD);
        }

        // Create the properties ...
        final List props = src.getProperties();
        if (properties != null) {
            Iterator iter = properties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                addProperty(src, props, entry.getKey().toString(), entry.getValue().toString());
            }
        }

        return src;
    }

    private void addProperty( final JdbcSource source,
                              final List properties,
                              final String name,
                              final String value ) {
        final JdbcSourceProperty prop = JdbcFactory.eINSTANCE.createJdbcSourceProperty();
        // The property is linked to its source both here and by being added to the source's
        // property list.
        prop.setSource(source);
        prop.setName(name);
        prop.setValue(value);
        properties.add(prop);
    }

}
