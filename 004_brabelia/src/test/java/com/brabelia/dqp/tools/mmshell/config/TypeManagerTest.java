/*
 * Loads the shell's configuration model and type mappings from the source tree before each test.
 * It then checks that TypeManager finds the H2 connector type by short name, by connector type
 * name and by driver class. It also checks that each property TypeManager offers is a definition
 * of that type in the configuration, masked the same way. Names that match nothing give null, an
 * empty property list or empty configuration results, never an exception.
 */
package com.brabelia.dqp.tools.mmshell.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ComponentTypeDefn;
import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.Configuration;
import com.brabelia.common.config.api.ConfigurationModelContainer;
import com.brabelia.common.config.model.ConfigurationModelContainerAdapter;
import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Lookups on the shipped config.xml and typeMappings.xml.
 */
public class TypeManagerTest {

    /**
     * The path is relative, so it resolves against the working directory, and the tests only find
     * their files when run from the directory that contains 004_brabelia.
     */
    private static final File MMSHELL_DIR = new File("004_brabelia/src/main/mmshell"); //$NON-NLS-1$

    private ConfigurationModelContainer config;
    private TypeManager types;

    @Before
    public void load() throws Exception {
        // The model is read as the next-startup configuration, and both tests query that same
        // model through the config field.
        config = new ConfigurationModelContainerAdapter().readConfigurationModel(new File(MMSHELL_DIR, "mmquery/config/config.xml").getPath(), //$NON-NLS-1$
                                                                                 Configuration.NEXT_STARTUP_ID);
        TypeMappingLoader loader = new TypeMappingLoader(new File(MMSHELL_DIR, "tools/config/typeMappings.xml")); //$NON-NLS-1$
        // The mappings must be loaded before getTypes is called, because TypeManager is built from
        // the types the loader holds at that moment.
        loader.loadTypeMappingsFile();
        types = new TypeManager(config, loader.getTypes());
    }

    @Test
    public void testKnownType() {
        // The lookup accepts the lower-case "h2", although the type name returned by
        // findByConnectorType below is "H2".
        ComponentType connectorType = types.getConnectorType("h2"); //$NON-NLS-1$
        assertEquals("H2 Connector", connectorType.getFullName()); //$NON-NLS-1$
        assertEquals("H2", types.findByConnectorType("H2 Connector")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("H2", types.findByDriverType("org.h2.Driver").getName()); //$NON-NLS-1$ //$NON-NLS-2$

        Properties defaults = config.getDefaultPropertyValues(connectorType.getID());
        assertEquals("org.h2.Driver", defaults.getProperty("Driver")); //$NON-NLS-1$ //$NON-NLS-2$
        assertNull(defaults.getProperty("password")); //$NON-NLS-1$

        // Builds a map from each definition name to its masked flag, so the offered properties can
        // be compared with the configuration.
        Map masked = new HashMap();
        for (Iterator iter = config.getAllComponentTypeDefinitions(connectorType.getID()).iterator(); iter.hasNext();) {
            ComponentTypeDefn defn = (ComponentTypeDefn)iter.next();
            masked.put(defn.getName(), Boolean.valueOf(defn.getPropertyDefinition().isMasked()));
        }
        assertEquals(Boolean.TRUE, masked.get("password")); //$NON-NLS-1$
        assertEquals(Boolean.FALSE, masked.get("URL")); //$NON-NLS-1$

        // Each property that get/set offer is a connector property, masked alike; the connection
        // properties that add and import look up by their bundle names are among them.
        List props = types.getProperties("H2"); //$NON-NLS-1$
        Map offered = new HashMap();
        for (Iterator iter = props.iterator(); iter.hasNext();) {
            TypeProperty prop = (TypeProperty)iter.next();
            // An offered property with no definition would get null from the map and fail here;
            // the property name is the failure message.
            assertEquals(prop.getName(), masked.get(prop.getName()), Boolean.valueOf(prop.isMasked()));
            offered.put(prop.getName(), prop);
        }
        // These names come from the message bundle, so the test follows whatever names that bundle
        // gives.
        assertTrue(offered.containsKey(DQPToolsPlugin.UTIL.getString("JdbcManager.url"))); //$NON-NLS-1$
        assertTrue(offered.containsKey(DQPToolsPlugin.UTIL.getString("JdbcManager.user"))); //$NON-NLS-1$
        assertTrue(((TypeProperty)offered.get(DQPToolsPlugin.UTIL.getString("JdbcManager.password"))).isMasked()); //$NON-NLS-1$
    }

    @Test
    public void testUnknownType() {
        assertNull(types.getConnectorType("NoSuchType")); //$NON-NLS-1$
        assertNull(types.findByConnectorType("No Such Connector")); //$NON-NLS-1$
        assertNull(types.findByDriverType("com.example.NoDriver")); //$NON-NLS-1$
        // Unlike the lookups above, getProperties gives an empty list rather than null for an
        // unknown type.
        assertNotNull(types.getProperties("NoSuchType")); //$NON-NLS-1$
        assertTrue(types.getProperties("NoSuchType").isEmpty()); //$NON-NLS-1$
        ComponentTypeID unknown = new ComponentTypeID("No Such Connector"); //$NON-NLS-1$
        assertTrue(config.getAllComponentTypeDefinitions(unknown).isEmpty());
        assertFalse(config.getDefaultPropertyValues(unknown).keys().hasMoreElements());
    }
}
