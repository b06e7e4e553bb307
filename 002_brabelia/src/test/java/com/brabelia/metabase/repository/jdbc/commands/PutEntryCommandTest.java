/*
 * Points the repository at a temporary folder, lets an IndexingService create its tables and stops
 * it, then puts entries through the directory service proxy. Each reply is flattened by describe,
 * and the ENTRIES table is read back over a separate JDBC connection, with rows and entry giving
 * actual and expected rows the same nine-column text.
 */
package com.brabelia.metabase.repository.jdbc.commands;

import static org.junit.Assert.assertEquals;

import com.brabelia.common.config.CurrentConfiguration;
import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.UUID;
import com.brabelia.metabase.platform.DirectoryServiceFactory;
import com.brabelia.metabase.repository.RepositoryParameters;
import com.brabelia.metabase.repository.internal.message.MessageFactory;
import com.brabelia.metabase.repository.internal.message.ResponseMessage;
import com.brabelia.metabase.repository.results.RepositoryResult;
import com.brabelia.metamodels.db.model.service.IndexingService;
import com.brabelia.platform.security.api.BrabeLiaSessionID;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Entries put through the directory service into the ENTRIES table of a repository set up by the
 * shipped configuration.
 */
public class PutEntryCommandTest {

    /**
     * Two hex digits short of a full UUID; tests append two characters, such as "01" for ids and
     * "a1" for versions.
     */
    static final String ID = "mmuuid:00000000-0000-0000-0000-0000000000"; //$NON-NLS-1$

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Sends one request of the given command class; a null parent stays null rather than being
     * parsed, and every request uses session 1 and the name "test".
     */
    static ResponseMessage submit(Class command, String id, String path, String version, String parent, String type) throws Exception {
        RepositoryParameters params = new RepositoryParameters();
        params.setId(UUID.stringToObject(id));
        params.setPath(new Path(path));
        params.setVersion(version);
        params.setParentId(parent == null ? null : UUID.stringToObject(parent));
        params.setItemType(type);
        return (ResponseMessage)DirectoryServiceFactory.getDirectoryServiceProxy().submitRequest(new BrabeLiaSessionID(1, "test"), "test", //$NON-NLS-1$ //$NON-NLS-2$
                                                                                            MessageFactory.createRequest(command, params));
    }

    /**
     * Fields are comma-joined, nulls printing as "null"; the folder put gives
     * "0,<ID>01,models,<ID>a1,null,Folder", its name being the last path segment.
     */
    static String describe(RepositoryResult result) {
        return result.getStatus().getSeverity() + "," + result.getID() + ',' + result.getName() + ',' + result.getVersion() + ',' //$NON-NLS-1$
               + result.getParentId() + ',' + result.getItemType();
    }

    @Test
    public void putsEntriesOneUnderTheOther() throws Exception {
        // Set before the configuration is reset and read, so the repository is placed in this
        // test's folder.
        System.setProperty("brabelia.repository.dir", temp.getRoot().getAbsolutePath()); //$NON-NLS-1$
        CurrentConfiguration.reset();
        Properties props = CurrentConfiguration.getResourceProperties("DirectoryService"); //$NON-NLS-1$
        IndexingService service = new IndexingService(); // creates the repository's tables
        props.setProperty("turnoff.queue.checking", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        service.initForTest(props);
        // Only the tables are needed, so the service is stopped before any request is sent.
        service.stop();

        RepositoryResult folder = submit(PutEntryCommand.class, ID + "01", "/models", ID + "a1", null, "Folder").getResult(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        assertEquals("0," + ID + "01,models," + ID + "a1,null,Folder", describe(folder)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        RepositoryResult model = submit(PutEntryCommand.class, ID + "02", "/models/Bob's model.xmi", ID + "a2", ID + "01", "Model").getResult(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        assertEquals("0," + ID + "02,Bob's model.xmi," + ID + "a2," + ID + "01,Model", describe(model)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        Connection db = DriverManager.getConnection(props.getProperty("metadata.jdbc.url"), "sa", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try {
            // Snapshot compared again after the failing put below.
            String expected = rows(db);
            // ORDER BY NAME DESC puts "models" first, since lower-case 'm' sorts after upper-case
            // 'B'; the folder row ends in "null,null" for its parent.
            assertEquals(entry(ID + "01", "models", ID + "a1", null) + entry(ID + "02", "Bob's model.xmi", ID + "a2", ID + "01"), expected); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            // the entry's path, as the directory service finds it
            assertEquals("/models/Bob's model.xmi", submit(GetItemPathByIdCommand.class, ID + "02", "/", null, null, null).getResult().getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // an entry whose row fails: an error, and nothing is written
            RepositoryResult again = submit(PutEntryCommand.class, ID + "02", "/models/other.xmi", null, ID + "01", "Model").getResult(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            // Severity 4 against 0 for the puts above; this put reuses the model's id with a null
            // version.
            assertEquals(4, again.getStatus().getSeverity());
            // Same as the snapshot: no third row, and neither existing row altered.
            assertEquals(expected, rows(db));
        } finally {
            db.close();
            CurrentConfiguration.reset();
        }
    }

    /**
     * Expected text of one row: the id's two parts, the name, the name upper-cased, the version's
     * two parts, the whole version, then the parent's two parts or "null,null"; these nine fields
     * match what rows reads.
     */
    static String entry(String id, String name, String version, String parent) {
        UUID uuid = UUID.stringToObject(id);
        UUID ver = UUID.stringToObject(version);
        ObjectID par = parent == null ? null : UUID.stringToObject(parent);
        return UUID.getPart1(uuid) + "," + UUID.getPart2(uuid) + ',' + name + ',' + name.toUpperCase() + ',' + UUID.getPart1(ver) + ',' + UUID.getPart2(ver) + ',' //$NON-NLS-1$
               + version + ',' + (par == null ? "null,null" : UUID.getPart1((UUID)par) + "," + UUID.getPart2((UUID)par)) + '\n'; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * First nine columns of every row as comma-joined strings, one line each, a null column
     * appending "null"; sorting by NAME fixes the order.
     */
    static String rows(Connection db) throws Exception {
        ResultSet rs = db.createStatement().executeQuery("SELECT * FROM ENTRIES ORDER BY NAME DESC"); //$NON-NLS-1$
        StringBuffer result = new StringBuffer();
        while (rs.next()) {
            for (int i = 1; i <= 9; i++) {
                result.append(i > 1 ? "," : "").append(rs.getString(i)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            result.append('\n');
        }
        return result.toString();
    }
}
