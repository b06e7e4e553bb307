/*
 * Tests MMShell's VDB commands by running the shell in a child JVM on a fresh copy of the home
 * folder, then checking its output, the .vdb archives in tools/workspace and the list of known
 * VDBs in tools/config. The shell refuses add without a licence, so writeSourceVdb builds in this
 * JVM a VDB with a JDBC source model named Src and, when bound, an H2 connector binding, after a
 * first shell start has made the keystore and mm.properties it reads. createSourceDatabase
 * supplies a file-based H2 database for that source, and entry reads archive entries as text. The
 * helpers and fields are package-visible so LobSelectTest can drive an instance of this class
 * directly.
 */
package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.Configuration;
import com.brabelia.common.config.api.ConnectorBinding;
import com.brabelia.common.config.model.BasicConfigurationObjectEditor;
import com.brabelia.common.config.model.ConfigurationModelContainerAdapter;
import com.brabelia.common.util.crypto.CryptoUtil;
import com.brabelia.common.util.crypto.PasswordCryptoFactory;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.metamodels.core.ModelType;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;
import com.brabelia.vdb.edit.loader.VDBReader;
import com.brabelia.vdb.internal.edit.VdbEditingContextImpl;
import com.brabelia.vdb.internal.runtime.model.BasicVDBDefn;

/**
 * The VDB commands of MMShell, run as its users do, in a new JVM, on a temporary copy of the
 * shipped home folder.
 */
public class VdbCommandsTest {

    /**
     * When another test builds this class itself, JUnit does not apply the rule, so that caller
     * must assign its own active TemporaryFolder before calling copyHome.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File home;
    File workspace;

    @Before
    public void copyHome() throws Exception {
        home = temp.newFolder("mmshell"); //$NON-NLS-1$
        // The shell creates and saves VDBs in this folder; the tests look for them here.
        workspace = new File(home, "tools/workspace"); //$NON-NLS-1$
        File from = new File("004_brabelia/src/main/mmshell"); //$NON-NLS-1$
        // The trailing /. makes cp copy the contents of the shipped folder, hidden files included,
        // into home; this needs a cp command on the PATH, and the exit code 0 is asserted.
        List command = Arrays.asList(new String[] {"cp", "-r", from.getPath() + "/.", home.getPath()}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals(0, new ProcessBuilder(command).start().waitFor());
    }

    /** Runs MMShell on the home folder with the input and arguments; returns what it printed. */
    String run( String input,
                String... args ) throws Exception {
        // Builds the same command line as the launcher test: this JVM's java and class path, with
        // both folder properties always set.
        List command = new ArrayList();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        command.add("-Dmmshell.dir=" + home); //$NON-NLS-1$
        command.add("-Dquery.home=" + new File(home, "mmquery")); //$NON-NLS-1$ //$NON-NLS-2$
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), MMShell.class.getName())); //$NON-NLS-1$ //$NON-NLS-2$
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing standard input after writing tells the child that no more input follows.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's exit code is not kept; callers judge the run by its output alone.
        assertTrue(out, process.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    static String text( String key,
                        Object... args ) {
        // The arguments fill the bundle message's placeholders, as in text("MMShell.invalid_vdb",
        // "1bad").
        return DQPToolsPlugin.UTIL.getString(key, args);
    }

    String entry( File vdb,
                  String name ) throws Exception {
        try (ZipFile zip = new ZipFile(vdb)) {
            // A missing entry gives null, so tests can assert that something was removed;
            // otherwise the entry's full text is decoded as UTF-8.
            return zip.getEntry(name) == null ? null : new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void openCreatesDeploysAndRemembersAVdb() throws Exception {
        // 1bad is refused as a VDB name; open Sales creates workspace/Sales.vdb, and a successful
        // select shows the engine deployed it.
        String out = run("open 1bad\nopen Sales\nselect 'up' as state;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("MMShell.invalid_vdb", "1bad"))); //$NON-NLS-1$ //$NON-NLS-2$
        File vdb = new File(workspace, "Sales.vdb"); //$NON-NLS-1$
        assertTrue(out, out.contains("Sales> state\t\nup\t\n")); // deployed: the engine serves it //$NON-NLS-1$
        assertTrue(entry(vdb, "BrabeLia-VdbManifestModel.xmi").contains("ModelAnnotation")); // saved on exit //$NON-NLS-1$ //$NON-NLS-2$
        String known = Files.readString(new File(home, "tools/config/knownVdbs.txt").toPath()); //$NON-NLS-1$
        // The known VDBs file holds one canonical path per line, here just one.
        assertEquals(vdb.getCanonicalPath() + "\n", known); //$NON-NLS-1$

        // the next start lists it; -vdb opens it, as does open of the name or of the file's path
        out = run("list\nexit\n"); // list with no VDB open lists them too //$NON-NLS-1$
        // Two matches: the known VDBs shown at start and the output of list; Pattern.quote keeps
        // characters in the path from being read as regex syntax.
        assertEquals(out, 2, out.split(Pattern.quote(text("VDBContext.known_vdbs") + "  " + vdb.getCanonicalPath())).length - 1); //$NON-NLS-1$ //$NON-NLS-2$
        out = run("open Sales\nopen " + vdb.getPath() + "\nexit\n", "-vdb", "Sales"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Three uses of the same file: the -vdb option at start, open by name and open by path;
        // because the VDB is open from the start, no NO-VDB prompt appears.
        assertEquals(out, 3, out.split(text("VDBContext.using_vdb", vdb.getCanonicalPath())).length - 1); //$NON-NLS-1$
        assertFalse(out, out.contains("NO-VDB>")); //$NON-NLS-1$
    }

    @Test
    public void renameMovesTheVdbAndRedeploysItUnderItsNewName() throws Exception {
        // The first rename fails because no VDB is open, tmp/Other fails because it contains a
        // path, and Sales2 succeeds; the select then runs against the renamed VDB.
        String out = run("rename Other\nopen Sales\nrename tmp/Other\nrename Sales2\nselect 'up' as state;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("MMShell.VDBNotOpen"))); //$NON-NLS-1$
        assertTrue(out, out.contains(text("RenameCommand.pathError"))); //$NON-NLS-1$
        assertTrue(out, out.contains("Sales2> state\t\nup\t\n")); //$NON-NLS-1$
        File vdb = new File(workspace, "Sales2.vdb"); //$NON-NLS-1$
        assertFalse(new File(workspace, "Sales.vdb").exists()); //$NON-NLS-1$
        assertTrue(entry(vdb, "ConfigurationInfo.def").contains("<vdb name=\"Sales2\" fileName=\"Sales2.vdb\"")); //$NON-NLS-1$ //$NON-NLS-2$
        String known = Files.readString(new File(home, "tools/config/knownVdbs.txt").toPath()); //$NON-NLS-1$
        assertEquals(vdb.getCanonicalPath() + "\n", known); //$NON-NLS-1$
        // Sales.vdb no longer exists, so open Sales creates a new VDB, and renaming it to Sales2
        // is refused because that file already exists.
        out = run("open Sales\nrename Sales2\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("VDBContext.vdb_exists_already", "Sales2"))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Writes, beginning behind the licence check, the VDB that "add Src H2 URL=&lt;url&gt; user=sa
     * password=secret" would have written had the licence passed: the model with its JdbcSource
     * and the binding (password encrypted) in the definition.
     */
    File writeSourceVdb( String vdbName,
                         String url ) throws Exception {
        // Writes the bound form, with the H2 type and a connector binding.
        return writeSourceVdb(vdbName, url, true);
    }

    /** As above; unbound, the source has no type and no binding is mapped to its model. */
    File writeSourceVdb( String vdbName,
                         String url,
                         boolean bound ) throws Exception {
        // A first start creates the keystore and its password entry; query.home is then set in
        // this JVM as well, and stays set, so the configuration and crypto code here use the same
        // mmquery folder.
        run("exit\n"); // the first start makes the keystore //$NON-NLS-1$
        File queryHome = new File(home, "mmquery"); //$NON-NLS-1$
        File config = new File(home, "tools/config"); //$NON-NLS-1$
        System.setProperty("query.home", queryHome.getPath()); //$NON-NLS-1$
        Properties mm = new Properties();
        try (FileInputStream in = new FileInputStream(new File(queryHome, "mm.properties"))) { //$NON-NLS-1$
            mm.load(in);
        }
        // Initialises password crypto with the shell's stored keystore password before the binding
        // password is encrypted further down.
        PasswordCryptoFactory.init(mm.getProperty("brabelia.security.password.PasswordKeyStore").toCharArray()); //$NON-NLS-1$
        ConfigurationBuilder.build(config.getPath(), false);
        File file = new File(workspace, vdbName + ".vdb"); //$NON-NLS-1$
        workspace.mkdirs();
        VdbContextResourceFinder finder = new VdbContextResourceFinder();
        // The VDB is edited in place at workspace/<name>.vdb; the finder is shared so the model
        // registered below can be found when it is added.
        VdbEditingContextImpl vdb = new VdbEditingContextImpl(new Path(file.getPath()), finder);
        vdb.open();
        Container ctnr = ModelerCore.createContainer("test"); //$NON-NLS-1$
        // The model location /<vdbName>/Src.xmi is what the manifest records; after a rename the
        // import test expects /Sales2/Src.xmi.
        EmfResource model = (EmfResource)ctnr.createResource(URI.createURI("/" + vdbName + "/Src.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        model.getModelAnnotation().setModelType(ModelType.PHYSICAL_LITERAL);
        model.getModelAnnotation().setPrimaryMetamodelUri("http://www.brabelia.com/metamodels/Relational"); //$NON-NLS-1$
        JdbcManager.create(config, ctnr);
        Properties props = new Properties();
        props.setProperty("URL", url); //$NON-NLS-1$
        props.setProperty("user", "sa"); //$NON-NLS-1$ //$NON-NLS-2$
        // The source holds the driver, URL and user only; the password goes only into the binding,
        // encrypted.
        JdbcSource src = JdbcManager.get().createSource("org.h2.Driver", props); //$NON-NLS-1$
        if (bound) {
            // setSource attaches the property to the source, and the source type H2 is what set
            // checks its allowed properties against.
            JdbcSourceProperty type = JdbcFactory.eINSTANCE.createJdbcSourceProperty();
            type.setSource(src);
            type.setName("sourceType"); //$NON-NLS-1$
            type.setValue("H2"); //$NON-NLS-1$
        }
        model.getContents().add(src);
        IPath path = new Path(model.getURI().toString());
        finder.register(path, model);
        // The model is saved through the finder before addModel so the VDB picks up its saved
        // content; exactly one model must be added.
        try (OutputStream out = finder.getEmfResourceOutputStream(model)) {
            model.save(out, null);
        }
        assertEquals(1, vdb.addModel(null, path, false).length);
        if (!bound) {
            // An unbound VDB is saved without a configuration definition entry for a binding.
            vdb.save(null);
            vdb.close();
            return file;
        }
        // The H2 Connector type comes from the next-startup configuration in
        // mmquery/config/config.xml, the shell's own configuration.
        ComponentType h2 = new ConfigurationModelContainerAdapter().readConfigurationModel(new File(queryHome, "config/config.xml").getPath(), //$NON-NLS-1$
                                                                                           Configuration.NEXT_STARTUP_ID).getComponentType("H2 Connector"); //$NON-NLS-1$
        BasicConfigurationObjectEditor editor = new BasicConfigurationObjectEditor(false);
        ConnectorBinding binding = editor.createConnectorComponent(Configuration.NEXT_STARTUP_ID, h2.getID(), "Src", null); //$NON-NLS-1$
        Properties values = new Properties();
        values.setProperty("Driver", "org.h2.Driver"); //$NON-NLS-1$ //$NON-NLS-2$
        values.setProperty("URL", url); //$NON-NLS-1$
        values.setProperty("user", "sa"); //$NON-NLS-1$ //$NON-NLS-2$
        // Only the encrypted form is stored, so the definition never contains the plain password.
        values.setProperty("password", new String(CryptoUtil.stringEncrypt("secret".toCharArray()))); //$NON-NLS-1$ //$NON-NLS-2$
        // The definition is read from the open VDB, given the type and the binding named Src like
        // the model, and written back as ConfigurationInfo.def; save and close then write the
        // archive that the shell opens.
        BasicVDBDefn defn = VDBReader.loadVDBDefn(vdb);
        defn.addConnectorType(h2);
        defn.addConnectorBinding("Src", editor.modifyProperties(binding, values, 1)); //$NON-NLS-1$
        vdb.addConfigurationDefinition(null, VDBReader.createVDBDefnInputStream(defn, null), new Path("ConfigurationInfo.def")); //$NON-NLS-1$
        vdb.save(null);
        vdb.close();
        return file;
    }

    /** An H2 source database with two tables and a key between them; returns its URL. */
    String createSourceDatabase() throws Exception {
        // A file database, so the shell's child JVM can open the same data once this connection is
        // closed; the key from ORDERS.CUSTOMER_ID to CUSTOMERS is later expected as a foreign key
        // in Src.xmi.
        String url = "jdbc:h2:" + new File(temp.getRoot(), "src").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url, "sa", "secret")) { //$NON-NLS-1$ //$NON-NLS-2$
            conn.createStatement().execute("create table CUSTOMERS(ID int primary key, NAME varchar(20));" //$NON-NLS-1$
                                           + "create table ORDERS(ID int primary key, CUSTOMER_ID int references CUSTOMERS(ID), AMOUNT int);" //$NON-NLS-1$
                                           + "insert into CUSTOMERS values (1, 'Ann'), (2, 'Bob'); insert into ORDERS values (10, 1, 5)"); //$NON-NLS-1$
        }
        return url;
    }

    @Test
    public void addIsRefusedWithoutLicence() throws Exception {
        // Each add fails in its own way: H2 exceeds the licence's binding limit, Bogus is an
        // unknown type and a bare name has no type; no Src.xmi is written.
        String out = run("open Sales\nadd Src H2 URL=jdbc:h2:mem:x user=sa\nadd Src Bogus\nadd Src\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("VDBContext.bindings_exceeded_limit"))); //$NON-NLS-1$
        assertTrue(out, out.contains(text("AddCommand.unknownType", "Bogus"))); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(out, out.contains(text("VDBCommandImpl.missingArgument", text("AddCommand.type")))); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(null, entry(new File(workspace, "Sales.vdb"), "Src.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void getSetRemoveAndRefreshASource() throws Exception {
        File vdb = writeSourceVdb("Sales", createSourceDatabase()); //$NON-NLS-1$
        // Nope fails for get, set and remove, which gives three noSource messages; set bogus is
        // refused for the H2 type; package without a name writes Sales-mmquery.jar.
        String out = run("open Sales\nget Src\nset Src user=x password=pw2\nset Src bogus=1\nget Src\nget Nope\nset Nope user=y\nremove Nope\nrefresh\npackage\npackage x.zip\nexit\n"); //$NON-NLS-1$
        // get prints the password masked, both before and after set changes it.
        assertTrue(out, out.contains("  user=sa\n  password=*****\n")); //$NON-NLS-1$
        assertTrue(out, out.contains("  user=x\n  password=*****\n")); //$NON-NLS-1$
        assertTrue(out, out.contains("bogus " + text("SetJdbcSourcePropertiesCommand.notallowed", "Src", "H2"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals(out, 3, out.split(text("VDBContext.noSource", "Nope")).length - 1); //$NON-NLS-1$ //$NON-NLS-2$
        String def = entry(vdb, "ConfigurationInfo.def"); //$NON-NLS-1$
        assertTrue(def, def.contains("<property name=\"user\">x</property>")); //$NON-NLS-1$
        assertFalse(def, def.contains("pw2")); // stored encrypted //$NON-NLS-1$
        // set changes the user both in the binding and in the model's JDBC source.
        assertTrue(entry(vdb, "Src.xmi"), entry(vdb, "Src.xmi").contains("username=\"x\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        File jar = new File(workspace, "Sales-mmquery.jar"); //$NON-NLS-1$
        String props = entry(jar, "Sales/mm.properties"); //$NON-NLS-1$
        // The packaged properties point at the VDB copied inside the package and leave out the
        // buffer folder.
        assertTrue(props, props.contains("vdb.definition=./config/Sales.vdb") && !props.contains("dqp.buffer.dir")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(entry(jar, "Sales/config/Sales.vdb") != null && entry(jar, "Sales/lib/license.jar") != null); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(entry(new File(workspace, "x.zip"), "config/Sales.vdb") != null); //$NON-NLS-1$ //$NON-NLS-2$

        // After Src is removed, package is refused because no sources remain, and the model and
        // binding are gone from the archive.
        out = run("open Sales\nremove Src\npackage\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("PackageCommand.no_sources"))); //$NON-NLS-1$
        assertTrue(out, out.contains(text("RemoveCommand.removed", "Src"))); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(null, entry(vdb, "Src.xmi")); //$NON-NLS-1$
        assertFalse(entry(vdb, "ConfigurationInfo.def").contains("connectorBinding")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void opensAVdbWhoseModelHasNoBinding() throws Exception {
        // A model with no type and no mapped binding must still open with no error text.
        File vdb = writeSourceVdb("Sales", "jdbc:h2:mem:nobinding", false); //$NON-NLS-1$ //$NON-NLS-2$
        String out = run("open Sales\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("VDBContext.using_vdb", vdb.getCanonicalPath()))); //$NON-NLS-1$
        assertFalse(out, out.contains("ERROR")); //$NON-NLS-1$
    }

    @Test
    public void queriesTheSystemTablesOfAVdbWithoutSources() throws Exception {
        // The select before open only prints VDBNotOpen; the next select spans three lines and
        // runs when the line holding only the semicolon is read.
        String out = run("select * from System.Models;\nopen Sales\nselect *\n from System.Models\n;\nstats\nselect * from Nope;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.startsWith(text("MMShell.noVdb") + "\n\nNO-VDB> " + text("MMShell.VDBNotOpen"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertTrue(out, out.contains("> Name\t\nSystem\t\n\n1 rows retrieved\n")); //$NON-NLS-1$
        // One rows-retrieved line shows that neither the select before open nor the one on Nope
        // returned rows.
        assertEquals(out, 1, out.split("rows retrieved").length - 1); //$NON-NLS-1$
        assertTrue(out, out.contains(text("StatsCommand.vdb", "Sales", 0, 0, 0) + "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertTrue(out, out.contains("Group does not exist: ")); //$NON-NLS-1$
        assertTrue(out, out.contains(text("ExtendedSelectCommand.next_steps"))); //$NON-NLS-1$
    }

    @Test
    public void importsBrowsesListsAndQueriesASource() throws Exception {
        String url = createSourceDatabase();
        File vdb = writeSourceVdb("Sales", url); //$NON-NLS-1$
        // The first import excludes ORDERS; the later paths add to the stored one, so both tables
        // end up imported; rename then checks that the model follows the VDB.
        String out = run("open Sales\nlist\nbrowse Src\nimport Src excludepath=/SRC/PUBLIC/ORDERS\nlist Src\nimport Src path=/SRC/PUBLIC/CUSTOMERS\n" //$NON-NLS-1$
                         + "import Src path=/SRC/PUBLIC/ORDERS\nlist Src all\nlist orders\nstats\nselect NAME from Src.CUSTOMERS order by ID;\n" //$NON-NLS-1$
                         + "insert into Src.CUSTOMERS values (3, 'Cy');\nupdate Src.CUSTOMERS set NAME='Al' where ID=1;\ndelete from Src.ORDERS;\n" //$NON-NLS-1$
                         + "import Nope\nbrowse Nope\nrename Sales2\nselect count(*) as N from Src.ORDERS;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("ListCommand.output_source", "Src", "H2") + " - " + text("ListCommand.not_imported"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        assertTrue(out, out.contains("\n    /SRC/PUBLIC\n      /SRC/PUBLIC/CUSTOMERS\n      /SRC/PUBLIC/ORDERS\n")); //$NON-NLS-1$
        // the excluded table is left out; a later path is added to the stored one
        assertTrue(out, out.contains(text("ListCommand.contents_tables", "Src") + "\n  Src.CUSTOMERS\n" + text("ListCommand.next_steps"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String pk = " - " + text("ListCommand.pkey"); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(out, out.contains("  Src.CUSTOMERS\n    ID: int" + pk + "\n    NAME: string\n\n  Src.ORDERS\n    ID: int" + pk //$NON-NLS-1$ //$NON-NLS-2$
                                     + "\n    CUSTOMER_ID: int\n    AMOUNT: int\n\n" + text("ListCommand.next_steps"))); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(out, out.contains("> \n  Src.ORDERS\n    ID: int" + pk)); //$NON-NLS-1$
        // For the counts 1, 2 and 5, there is one source, two tables, and five columns: ID, NAME,
        // ID, CUSTOMER_ID and AMOUNT.
        assertTrue(out, out.contains(text("StatsCommand.vdb", "Sales", 1, 2, 5) + "\n" + text("StatsCommand.source", "Src", 2, 5) + "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        assertTrue(out, out.contains("NAME\t\nAnn\t\nBob\t\n\n2 rows retrieved")); //$NON-NLS-1$
        // Three statements each affect one row: the insert, the update of ID 1 and the delete of
        // the single order.
        assertEquals(out, 3, out.split("Rows affected: 1").length - 1); //$NON-NLS-1$
        // Two messages, from import Nope and browse Nope.
        assertEquals(out, 2, out.split(text("VDBContext.noSource", "Nope")).length - 1); //$NON-NLS-1$ //$NON-NLS-2$
        // renamed, its model follows: the new name serves the source's tables
        assertTrue(out, out.contains("Sales2> N\t\n0\t\n\n1 rows retrieved")); //$NON-NLS-1$
        vdb = new File(workspace, "Sales2.vdb"); //$NON-NLS-1$
        assertTrue(entry(vdb, "BrabeLia-VdbManifestModel.xmi").contains("modelLocation=\"/Sales2/Src.xmi\"")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(entry(vdb, "Src.xmi").contains("<foreignKeys")); //$NON-NLS-1$ //$NON-NLS-2$
        // Reads the source directly to confirm the shell's writes reached it: names Al, Bob, Cy by
        // ID and no orders left.
        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url, "sa", "secret")) { //$NON-NLS-1$ //$NON-NLS-2$
            java.sql.ResultSet rs = conn.createStatement().executeQuery("select group_concat(NAME order by ID), (select count(*) from ORDERS) from CUSTOMERS"); //$NON-NLS-1$
            assertTrue(rs.next());
            assertEquals("Al,Bob,Cy", rs.getString(1)); //$NON-NLS-1$
            assertEquals(0, rs.getInt(2));
        }
    }
}
