package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Catalog;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.xmi.MtkXmiResourceImpl;
import com.brabelia.modeler.internal.jdbc.JdbcManagerImpl;
import com.brabelia.modeler.internal.sdt.types.BuiltInTypesManager;
import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;
import com.brabelia.modeler.jdbc.relational.impl.RelationalModelProcessorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Imports an H2 database of two tables with a foreign key between them through
 * ImportJdbcSourceCommand and JdbcImporter, as MMShell's import does.
 */
public class JdbcImportTest {

    private static final String CONFIG = "004_brabelia/src/main/mmshell/tools/config"; //$NON-NLS-1$
    /**
     * An H2 in-memory database lasts only while a connection to it is open. keepAlive holds one
     * for the whole class.
     */
    private static final String URL = "jdbc:h2:mem:imptest"; //$NON-NLS-1$

    private static Connection keepAlive;
    private static ContainerImpl ctnr;

    /** A context whose binding has no password; the source's user is sa. */
    private final VDBContext context = new VDBContext() {
        public String getBindingProperty( String sourceName, String propertyName ) {
            return null;
        }
    };

    @BeforeClass
    public static void createSourceDatabase() throws Exception {
        // The user sa with an empty password must match the user newModel sets on the source.
        keepAlive = DriverManager.getConnection(URL, "sa", ""); //$NON-NLS-1$ //$NON-NLS-2$
        Statement stmt = keepAlive.createStatement();
        stmt.execute("CREATE TABLE DEPT (ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL)"); //$NON-NLS-1$
        stmt.execute("CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(40), SAL DECIMAL(10,2), DEPT_ID INT REFERENCES DEPT(ID))"); //$NON-NLS-1$
        ConfigurationBuilder.build(CONFIG, false);
        ctnr = (ContainerImpl)ModelerCore.createContainer("Import"); //$NON-NLS-1$
        BuiltInTypesManager mgr = new BuiltInTypesManager();
        mgr.initialize(ctnr);
        ctnr.setDatatypeManager(mgr);
        // The JdbcManager is bound to this container. newModel's JdbcManager.get() runs only after
        // this.
        JdbcManager.create(new File(CONFIG), ctnr);
    }

    @AfterClass
    public static void dropSourceDatabase() throws Exception {
        keepAlive.close();
    }

    /** The model of the source Src as add makes it: the JdbcSource of the H2 type. */
    private Resource newModel( String name ) {
        Properties props = new Properties();
        props.setProperty(JdbcManager.URL, URL);
        props.setProperty(JdbcManager.USER, "sa"); //$NON-NLS-1$
        // "H2" names a driver type in the shipped config.
        JdbcSource src = JdbcManager.get().createSource("H2", props); //$NON-NLS-1$
        Resource res = ctnr.createResource(URI.createURI("/Sales/" + name + ".xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        res.getContents().add(src);
        return res;
    }

    /**
     * Options come as name, value pairs, so {"path", "x"} gives path=x. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean runImport( Resource res, String[] options ) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < options.length; i += 2) {
            props.setProperty(options[i], options[i + 1]);
        }
        // The JdbcSource must be the first object in the resource, where newModel puts it.
        return new ImportJdbcSourceCommand(props, null).execute("Src", res, context, (JdbcSource)res.getContents().get(0)); //$NON-NLS-1$
    }

    /**
     * Only relational entities are kept, so the JdbcSource is skipped. The names are sorted, so
     * the import order does not matter to the assertions.
     */
    private static List names( List objects ) {
        List result = new ArrayList();
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof RelationalEntity) {
                result.add(((RelationalEntity)obj).getName());
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * This looks only at top-level contents and returns null for tables nested in catalogs or
     * schemas.
     */
    private static BaseTable table( Resource res, String name ) {
        for (Iterator iter = res.getContents().iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof BaseTable && name.equals(((BaseTable)obj).getName())) {
                return (BaseTable)obj;
            }
        }
        return null;
    }

    /**
     * This returns null until an import has stored a path on the source.
     */
    private static String storedPath( Resource res ) {
        for (Iterator iter = ((JdbcSource)res.getContents().get(0)).getProperties().iterator(); iter.hasNext();) {
            JdbcSourceProperty prop = (JdbcSourceProperty)iter.next();
            if (ImportJdbcSourceCommand.PATH_KEY.equals(prop.getName())) {
                return prop.getValue();
            }
        }
        return null;
    }

    /**
     * import Src: the tables of the current schema, their columns with datatypes, the primary keys
     * and the foreign key to the other table; the model saves and loads with its datatypes.
     */
    @Test
    public void importTakesTablesColumnsTypesAndKeys() throws Exception {
        Resource res = newModel("All"); //$NON-NLS-1$
        assertTrue(runImport(res, new String[0]));
        assertEquals(List.of("DEPT", "EMP"), names(res.getContents())); //$NON-NLS-1$ //$NON-NLS-2$
        BaseTable dept = table(res, "DEPT"); //$NON-NLS-1$
        BaseTable emp = table(res, "EMP"); //$NON-NLS-1$
        assertEquals(List.of("DEPT_ID", "ID", "NAME", "SAL"), names(emp.getColumns())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // getColumns keeps the declared order ID, NAME, SAL, DEPT_ID, so index 2 is SAL and index
        // 3 is DEPT_ID, while names() sorts only its copy.
        Column sal = (Column)emp.getColumns().get(2);
        assertEquals("decimal", ((XSDSimpleTypeDefinition)sal.getType()).getName()); //$NON-NLS-1$
        // DECIMAL(10,2) gives precision 10 and scale 2. VARCHAR(40) NOT NULL gives length 40 and
        // not nullable.
        assertEquals(10, sal.getPrecision());
        assertEquals(2, sal.getScale());
        Column deptName = (Column)dept.getColumns().get(1);
        assertEquals("string", ((XSDSimpleTypeDefinition)deptName.getType()).getName()); //$NON-NLS-1$
        assertEquals(40, deptName.getLength());
        assertFalse(deptName.isNullable());
        assertEquals(dept.getColumns().subList(0, 1), dept.getPrimaryKey().getColumns());
        assertEquals(1, emp.getForeignKeys().size());
        ForeignKey fk = (ForeignKey)emp.getForeignKeys().get(0);
        assertEquals(emp.getColumns().subList(3, 4), fk.getColumns());
        // The foreign key points at the very primary key object of DEPT.
        assertSame(dept.getPrimaryKey(), fk.getUniqueKey());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        res.save(out, Collections.EMPTY_MAP);
        // The datatype is saved as an href into XMLSchema, so on load it resolves to the same
        // instance.
        assertTrue(out.toString("UTF-8").contains("href=\"http://www.w3.org/2001/XMLSchema#//decimal")); //$NON-NLS-1$ //$NON-NLS-2$
        MtkXmiResourceImpl copy = (MtkXmiResourceImpl)ctnr.createResource(URI.createURI("/Sales/Copy.xmi")); //$NON-NLS-1$
        copy.load(new ByteArrayInputStream(out.toByteArray()), ctnr.getLoadOptions());
        Column copied = (Column)table(copy, "EMP").getColumns().get(2); //$NON-NLS-1$
        assertSame(sal.getType(), copied.getType());
    }

    /**
     * import Src path=...: only that table, without a key to the table left out; the path is
     * stored and a later path is added to it; excludepath leaves tables out, also as a pattern.
     */
    @Test
    public void pathsSelectAndExcludeTables() throws Exception {
        Resource res = newModel("Paths"); //$NON-NLS-1$
        // The path is matched in any letter case: the lower-case path finds EMP.
        assertTrue(runImport(res, new String[] {"path", "imptest/public/emp"})); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(List.of("EMP"), names(res.getContents())); //$NON-NLS-1$
        // The foreign key is still imported, but with no unique key, since DEPT was left out.
        assertNull(((ForeignKey)table(res, "EMP").getForeignKeys().get(0)).getUniqueKey()); //$NON-NLS-1$

        assertTrue(runImport(res, new String[] {"path", "IMPTEST/PUBLIC/DEPT"})); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(List.of("DEPT", "EMP"), names(res.getContents())); //$NON-NLS-1$ //$NON-NLS-2$
        // Each import's path is kept as given and joined with a comma, in import order.
        assertEquals("imptest/public/emp,IMPTEST/PUBLIC/DEPT", storedPath(res)); //$NON-NLS-1$

        Resource other = newModel("Excluded"); //$NON-NLS-1$
        assertTrue(runImport(other, new String[] {"excludepath", "IMPTEST/PUBLIC/EMP"})); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(List.of("DEPT"), names(other.getContents())); //$NON-NLS-1$
        // A later exclude path is not added to the earlier one: EMP comes back and DEPT goes.
        assertTrue(runImport(other, new String[] {"excludepath", "IMPTEST/PUBLIC/D*"})); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(List.of("EMP"), names(other.getContents())); //$NON-NLS-1$

        try {
            runImport(other, new String[] {"path", "IMPTEST/PUBLIC/NONE"}); //$NON-NLS-1$ //$NON-NLS-2$
            fail();
        } catch (IllegalArgumentException e) {
            // A path that matches nothing throws IllegalArgumentException, and the message ends
            // with that path.
            assertTrue(e.getMessage(), e.getMessage().endsWith("/IMPTEST/PUBLIC/NONE")); //$NON-NLS-1$
        }
    }

    /** The path and exclude path options are taken in any letter case, as they are accepted. */
    @Test
    public void pathOptionsInAnyLetterCase() throws Exception {
        Resource res = newModel("Cased"); //$NON-NLS-1$
        assertTrue(runImport(res, new String[] {"Path", "IMPTEST/PUBLIC/EMP"})); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(List.of("EMP"), names(res.getContents())); //$NON-NLS-1$
        Resource other = newModel("CasedExcluded"); //$NON-NLS-1$
        assertTrue(runImport(other, new String[] {"ExcludePath", "IMPTEST/PUBLIC/EMP"})); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(List.of("DEPT"), names(other.getContents())); //$NON-NLS-1$
    }

    /**
     * Options: catalogs and schemas in the model, lower-case names with qualified source names, no
     * foreign keys.
     */
    @Test
    public void optionsShapeTheModel() throws Exception {
        Resource res = newModel("Options"); //$NON-NLS-1$
        assertTrue(runImport(res, new String[] {"createCatalogsInModel", "true", "createSchemasInModel", "true", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "convertCaseInModel", "TO_LOWERCASE", "generateSourceNamesInModel", "FULLY_QUALIFIED", "includeForeignKeys", "false"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        // Index 1, since index 0 is the JdbcSource.
        Catalog catalog = (Catalog)res.getContents().get(1);
        assertEquals("imptest", catalog.getName()); //$NON-NLS-1$
        Schema schema = (Schema)catalog.getSchemas().get(0);
        assertEquals(List.of("dept", "emp"), names(schema.getTables())); //$NON-NLS-1$ //$NON-NLS-2$
        BaseTable emp = (BaseTable)schema.getTables().get(1);
        // The name in source keeps the database's case and is dot-qualified, while model names are
        // lower-cased.
        assertEquals("IMPTEST.PUBLIC.EMP", emp.getNameInSource()); //$NON-NLS-1$
        assertTrue(emp.getForeignKeys().isEmpty());
    }

    /** Nothing selected gives the status of code 3; a driver that cannot be loaded, its error. */
    @Test
    public void nothingSelectedAndMissingDriverFail() throws Exception {
        Resource res = newModel("None"); //$NON-NLS-1$
        JdbcSource src = (JdbcSource)res.getContents().get(0);
        JdbcImporter importer = new JdbcImporter();
        importer.connect(src, null);
        // Excluding the whole schema leaves nothing selected. The status is not OK and has code
        // NOTHING_SELECTED.
        importer.getImportSettings().getExcludedObjectPaths().add("IMPTEST/PUBLIC"); //$NON-NLS-1$
        IStatus status = importer.importModel(null, res);
        importer.close();
        assertEquals(RelationalModelProcessorImpl.NOTHING_SELECTED, status.getCode());
        assertFalse(status.isOK());

        src.setDriverName("none"); //$NON-NLS-1$
        src.setDriverClass("org.example.NoDriver"); //$NON-NLS-1$
        // A separate manager is made from the same config and container, to find drivers for the
        // changed source.
        JdbcManagerImpl mgr = JdbcManagerImpl.create("test", new File(CONFIG), ctnr); //$NON-NLS-1$
        try {
            mgr.createConnection(src, mgr.findDrivers(src)[0], null);
            fail();
        } catch (JdbcException e) {
            // The class that cannot be loaded must be named in the message.
            assertTrue(e.getMessage(), e.getMessage().contains("org.example.NoDriver")); //$NON-NLS-1$
        }
    }
}
