/*
 * Exercises the IndexingService end to end over a private in-memory H2 database. Each test gets a
 * fresh service and database from start, and stop closes both afterwards. Requests to add (0),
 * delete (1) or update (2) a model go through send, which blocks for the answer message and for
 * the transaction log to show the transaction ended. The tests then read the repository tables
 * with plain SQL. Results are compared as text built by rows, one line per row with
 * comma-separated columns, so expected values spell out the table contents literally.
 */
package com.brabelia.metamodels.db.model.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.api.MessageListener;
import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;
import com.brabelia.platform.resource.MessageReceiver;
import com.brabelia.repository.EcoreModelShredder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Models sent to the IndexingService as the shredder's callers send them, over an in-memory
 * repository database.
 */
public class IndexingServiceTest {

    /**
     * Declares the XMI, XML Schema instance and Ecore namespaces that every test model opens with;
     * each model appends its root element and closes with </xmi:XMI>.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" " //$NON-NLS-1$
        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\">\n"; //$NON-NLS-1$

    /**
     * A mmuuid lacking its last two hex digits; tests append them, so ID + "99" names a model and
     * the other two-digit suffixes name its elements.
     */
    static final String ID = "mmuuid:00000000-0000-0000-0000-0000000000"; //$NON-NLS-1$

    /** Book refers ahead to Item by its xmi:id; Item's xmi:uuid is not a DB ID. */
    static final String LIBRARY = HEAD
        + "<ecore:EPackage xmi:uuid=\"" + ID + "01\" name=\"library\" nsURI=\"http://test/library\">\n" //$NON-NLS-1$ //$NON-NLS-2$
        + " <eClassifiers xsi:type=\"ecore:EClass\" xmi:uuid=\"" + ID + "02\" name=\"Book\" eSuperTypes=\"item\">\n" //$NON-NLS-1$ //$NON-NLS-2$
        + "  <eStructuralFeatures xsi:type=\"ecore:EReference\" xmi:uuid=\"" + ID + "03\" name=\"author\" eType=\"" + ID + "04\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + " </eClassifiers>\n" //$NON-NLS-1$
        + " <eClassifiers xsi:type=\"ecore:EClass\" xmi:uuid=\"" + ID + "04\" name=\"Writer\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
        + " <eClassifiers xsi:type=\"ecore:EClass\" xmi:id=\"item\" xmi:uuid=\"local\" name=\"Item\" abstract=\"true\"/>\n" //$NON-NLS-1$
        + "</ecore:EPackage>\n</xmi:XMI>\n"; //$NON-NLS-1$

    IndexingService service;
    Properties props;
    Connection db;
    Statement sql;

    @Before
    public void start() throws Exception {
        props = new Properties();
        // A name from System.nanoTime gives each test its own database. DB_CLOSE_DELAY=-1 keeps an
        // in-memory H2 database alive while no connection is open, so the service and the
        // connection opened below see the same data.
        props.setProperty("metadata.jdbc.url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.setProperty("turnoff.queue.checking", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        props.setProperty("statement.batching.size", "2"); //$NON-NLS-1$ //$NON-NLS-2$
        props.setProperty("enable.mmr", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        service = new IndexingService();
        service.initForTest(props);
        // The test's own connection, used only for the checking queries run through sql.
        db = DriverManager.getConnection(props.getProperty("metadata.jdbc.url")); //$NON-NLS-1$
        sql = db.createStatement();
    }

    @After
    public void stop() throws Exception {
        service.stop();
        db.close();
    }

    /**
     * Sends the request and waits for its answer and for its transaction to be logged as ended.
     */
    MetabaseRepositoryShredderComponentRequest send(BasicIndexingServiceModelActionRequest request) throws Exception {
        // A new queue and receiver for each call, so an answer still arriving for an earlier
        // request lands in that request's queue and cannot be taken as this one's.
        final BlockingQueue answers = new LinkedBlockingQueue();
        service.setMessageReceiver(new MessageReceiver() {
            public void receive(String topic, Message message) {
                answers.add(message);
            }

            public void addListener(String topic, MessageListener listener) {
            }

            public void removeListener(String topic, MessageListener listener) {
            }
        }, props, "test"); //$NON-NLS-1$
        service.send(request, "topic", "test"); //$NON-NLS-1$ //$NON-NLS-2$
        // Waits up to 30 seconds; if no answer comes, poll returns null and the next line throws a
        // NullPointerException, which fails the test.
        MetabaseRepositoryShredderComponentRequest answer = (MetabaseRepositoryShredderComponentRequest)answers.poll(30, TimeUnit.SECONDS);
        // The answer can come before DD_TXN_LOG records the end. This polls up to 50 times at 50
        // ms, 2.5 seconds in all, for a non-null TXN_STATE on the answer's transaction. When time
        // runs out it returns anyway, and the test's own assertions report the gap.
        for (int i = 0; i < 50 && count("SELECT COUNT(*) FROM DD_TXN_LOG WHERE TXN_STATE IS NOT NULL AND ID = " + answer.getTransactionID()) == 0; i++) { //$NON-NLS-1$
            Thread.sleep(50);
        }
        return answer;
    }

    static BasicIndexingServiceModelActionRequest add(String id, String xmi, String name) {
        // Action 0 is an add, as ShreddingQueueTest's log shows ADD for 0 and UPDATE for 2; the
        // model's path is /models followed by its name.
        return new BasicIndexingServiceModelActionRequest(UUID.stringToObject(id), new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8)), 0, name,
                                                          "test", "/models/" + name); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the first column of the first row, so the query must return at least one row; it
     * need not be a COUNT.
     */
    int count(String query) throws Exception {
        ResultSet rs = sql.executeQuery(query);
        rs.next();
        return rs.getInt(1);
    }

    String rows(String query) throws Exception {
        ResultSet rs = sql.executeQuery(query);
        StringBuffer result = new StringBuffer();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            for (int i = 1; i <= columns; i++) {
                // getString gives null for SQL NULL, and StringBuffer.append of a null String
                // writes "null", which is why expected strings contain null for an unset parent or
                // feature.
                result.append(i > 1 ? "," : "").append(rs.getString(i)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            result.append('\n');
        }
        return result.toString();
    }

    @Test
    public void shredsElementsFeaturesAndReferences() throws Exception {
        // ID 99 appears nowhere in LIBRARY, so finding it in MDL_UUID_STRING shows the model's ID
        // comes from the request.
        MetabaseRepositoryShredderComponentRequest answer = send(add(ID + "99", LIBRARY, "library.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        // The answer reports success as state 4, while DD_TXN_LOG records the same transaction as
        // 1, as the next assertion checks.
        assertEquals(4, answer.getTransactionState());
        long txn = answer.getTransactionID();
        assertEquals("library.xmi," + ID + "99," + txn + ",1\n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     rows("SELECT m.NAME, m.UUID_STRING, m.TXN_ID, t.TXN_STATE FROM DD_MDL m JOIN DD_TXN_LOG t ON t.ID = m.TXN_ID")); //$NON-NLS-1$
        // Item's xmi:uuid "local" is not a mmuuid, so the service gives Item a generated one,
        // which the test reads back instead of predicting. The queries below sort on UUID_STRING =
        // item first, so Item's row comes last (false sorts before true) and the fixed IDs keep
        // their order.
        String item = rows("SELECT UUID_STRING FROM DD_INDEX WHERE NAME = 'Item'").trim(); //$NON-NLS-1$
        assertTrue(item, item.startsWith("mmuuid:")); //$NON-NLS-1$
        // elements with the handler's IDs, their parents and the model
        assertEquals(ID + "01,library,DD_ECORE_EPACKAGE,null," + ID + "99\n" //$NON-NLS-1$ //$NON-NLS-2$
                     + ID + "02,Book,DD_ECORE_ECLASS," + ID + "01," + ID + "99\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     + ID + "03,author,DD_ECORE_EREFERENCE," + ID + "02," + ID + "99\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     + ID + "04,Writer,DD_ECORE_ECLASS," + ID + "01," + ID + "99\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     + item + ",Item,DD_ECORE_ECLASS," + ID + "01," + ID + "99\n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     rows("SELECT UUID_STRING, NAME, DETAIL_TBLE_NME, PARENT_UUID_STRING, MDL_UUID_STRING FROM DD_INDEX WHERE TXN_ID = " + txn + " ORDER BY UUID_STRING = '" + item + "', UUID_STRING")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The rejected xmi:uuid survives as the element's logical ID.
        assertEquals("local\n", rows("SELECT LGCL_ID FROM DD_INDEX WHERE NAME = 'Item'")); //$NON-NLS-1$ //$NON-NLS-2$
        // feature values in the detail tables
        assertEquals(ID + "02,Book,null\n" + ID + "04,Writer,null\n" + item + ",Item,true\n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     rows("SELECT UUID_STRING, \"NAME\", \"ABSTRACT\" FROM DD_ECORE_ECLASS ORDER BY \"NAME\" = 'Item', UUID_STRING")); //$NON-NLS-1$
        // references: the superclass named ahead by its xmi:id, the reference's type by its mmuuid
        assertEquals(ID + "02," + item + ",0,http://www.eclipse.org/emf/2002/Ecore#//EClass/eSuperTypes\n" //$NON-NLS-1$ //$NON-NLS-2$
                     + ID + "03," + ID + "04,0,http://www.eclipse.org/emf/2002/Ecore#//EReference/eType\n", //$NON-NLS-1$ //$NON-NLS-2$
                     rows("SELECT r.REFERRER_UUID_STRING, r.REFEREE_UUID_STRING, r.REF_POSITION, f.FTRE_URI FROM DD_RELATIONSHIPS r JOIN DD_FTRE f ON f.ID = r.FTRE_ID WHERE TXN_ID = " + txn + " ORDER BY 1")); //$NON-NLS-1$ //$NON-NLS-2$
        // The LIKE narrows the check to the Ecore metamodel's URI, so any other metamodels linked
        // to the model are left unchecked.
        assertEquals("http://www.eclipse.org/emf/2002/Ecore\n", //$NON-NLS-1$
                     rows("SELECT URI FROM DD_MDL_MTAMDL x JOIN DD_MTAMDL m ON m.ID = x.MTAMDL_ID WHERE x.TXN_ID = " + txn + " AND URI LIKE '%Ecore'")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void modelThatDoesNotParseFailsAndLeavesNoRows() throws Exception {
        // The XMI stops inside an open eClassifiers tag, so parsing fails with a
        // SAXParseException.
        MetabaseRepositoryShredderComponentRequest answer = send(add(ID + "98", HEAD + "<ecore:EPackage name=\"broken\">\n<eClassifiers", "broken.xmi")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // A failed request answers with state 5 and an ERROR status whose first child carries the
        // parser's exception; the log, read next, holds 2 for the same transaction.
        assertEquals(5, answer.getTransactionState());
        assertEquals(IStatus.ERROR, answer.getStatus().getSeverity());
        assertTrue(answer.getStatus().getChildren()[0].getException() instanceof org.xml.sax.SAXParseException);
        long txn = answer.getTransactionID();
        // Selects the state itself, not a count; count just returns the first column.
        assertEquals(2, count("SELECT TXN_STATE FROM DD_TXN_LOG WHERE ID = " + txn)); //$NON-NLS-1$
        // Since no count can be negative, a sum of 0 asserts that each table is empty, so the
        // failed add left no partial rows.
        assertEquals(0, count("SELECT COUNT(*) FROM DD_MDL") + count("SELECT COUNT(*) FROM DD_INDEX") //$NON-NLS-1$ //$NON-NLS-2$
                        + count("SELECT COUNT(*) FROM DD_RELATIONSHIPS") + count("SELECT COUNT(*) FROM DD_MDL_MTAMDL") + count("SELECT COUNT(*) FROM DD_ECORE_EPACKAGE")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    static BasicIndexingServiceModelActionRequest request(String id, int action, String xmi, String path) {
        // The model name is the part of the path after its last slash, so "/models/library.xmi"
        // gives "library.xmi"; a null xmi sends no content, as a delete does.
        return new BasicIndexingServiceModelActionRequest(UUID.stringToObject(id), xmi == null ? null : new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8)),
                                                          action, path.substring(path.lastIndexOf('/') + 1), "test", path); //$NON-NLS-1$
    }

    /** the rows of every table that holds a transaction's rows */
    String rowsOf(long txn) throws Exception {
        // Tags each row with its table, or with the detail table name from DD_INDEX, and orders by
        // tag and value, so two snapshots of the same rows compare equal as strings; a transaction
        // with no rows gives "".
        return rows("SELECT 'mdl', NAME FROM DD_MDL WHERE TXN_ID = " + txn + " UNION ALL SELECT DETAIL_TBLE_NME, NAME FROM DD_INDEX WHERE TXN_ID = " + txn //$NON-NLS-1$ //$NON-NLS-2$
                    + " UNION ALL SELECT 'rel', REFEREE_UUID_STRING FROM DD_RELATIONSHIPS WHERE TXN_ID = " + txn //$NON-NLS-1$
                    + " UNION ALL SELECT 'mm', MDL_UUID_STRING FROM DD_MDL_MTAMDL WHERE TXN_ID = " + txn //$NON-NLS-1$
                    + " UNION ALL SELECT 'pkg', \"NAME\" FROM DD_ECORE_EPACKAGE WHERE TXN_ID = " + txn + " UNION ALL SELECT 'cls', \"NAME\" FROM DD_ECORE_ECLASS WHERE TXN_ID = " + txn //$NON-NLS-1$ //$NON-NLS-2$
                    + " UNION ALL SELECT 'ref', \"NAME\" FROM DD_ECORE_EREFERENCE WHERE TXN_ID = " + txn + " ORDER BY 1, 2"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A second model with its own IDs 11 and 12, used to show that changes to library leave it
     * alone.
     */
    static final String OTHER = HEAD + "<ecore:EPackage xmi:uuid=\"" + ID + "11\" name=\"other\">\n" //$NON-NLS-1$ //$NON-NLS-2$
        + " <eClassifiers xsi:type=\"ecore:EClass\" xmi:uuid=\"" + ID + "12\" name=\"Shelf\"/>\n</ecore:EPackage>\n</xmi:XMI>\n"; //$NON-NLS-1$ //$NON-NLS-2$

    @Test
    public void deleteRemovesAllTheModelsRowsAndUpdateReplacesThem() throws Exception {
        // The transaction IDs of both adds are the handles rowsOf later uses to find each
        // version's rows.
        long library = send(request(ID + "99", 0, LIBRARY, "/models/library.xmi")).getTransactionID(); //$NON-NLS-1$ //$NON-NLS-2$
        long other = send(request(ID + "97", 0, OTHER, "/models/other.xmi")).getTransactionID(); //$NON-NLS-1$ //$NON-NLS-2$
        String otherRows = rowsOf(other);
        // Library's first version fills 15 rows across the tables rowsOf reads, so its later empty
        // result shows the rows were removed.
        assertEquals(15, rowsOf(library).split("\n").length); //$NON-NLS-1$
        // an update: the model's rows are those of the new version only
        MetabaseRepositoryShredderComponentRequest update = send(request(ID + "99", 2, LIBRARY.replace("Writer", "Reader"), "/models/library.xmi")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // An update answers with the same success state as an add.
        assertEquals(4, update.getTransactionState());
        // The replaced version's rows are gone from every table, not kept beside the new ones.
        assertEquals("", rowsOf(library)); //$NON-NLS-1$
        String updated = rowsOf(update.getTransactionID());
        assertTrue(updated, updated.contains("cls,Reader\n") && !updated.contains("Writer")); //$NON-NLS-1$ //$NON-NLS-2$
        // Still one model row for ID 99, now under the update's transaction.
        assertEquals(1, count("SELECT COUNT(*) FROM DD_MDL WHERE UUID_STRING = '" + ID + "99'")); //$NON-NLS-1$ //$NON-NLS-2$
        // a delete: none of the model's rows are left, the other model's stay
        MetabaseRepositoryShredderComponentRequest delete = send(request(ID + "99", 1, null, "/models/library.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(4, delete.getTransactionState());
        assertEquals("", rowsOf(update.getTransactionID())); //$NON-NLS-1$
        // The other model's rows are unchanged to the character, so the delete touched only ID 99.
        assertEquals(otherRows, rowsOf(other));
        // The one model row left is the other model's.
        assertEquals(1, count("SELECT COUNT(*) FROM DD_MDL")); //$NON-NLS-1$
    }

    @Test
    public void addsAndDeletesReachTheSecondRepository() throws Exception {
        // getRecords is read statically, and earlier tests may already have added to it, so
        // positions are taken relative to its size before this test's sends.
        int before = EcoreModelShredder.getRecords().size();
        send(request(ID + "99", 0, LIBRARY, "/models/library.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        send(request(ID + "97", 0, OTHER, "/models/app.vdb")); //$NON-NLS-1$ //$NON-NLS-2$
        // Neither the app.vdb model nor the one under /.metadata adds a record, yet both are still
        // shredded, as the count at the end shows.
        send(request(ID + "96", 0, OTHER, "/.metadata/primitiveTypes.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        send(request(ID + "99", 1, null, "/models/library.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        List records = EcoreModelShredder.getRecords();
        // LIBRARY is plain ASCII, so its String length equals the UTF-8 byte count given in the
        // shred record.
        assertEquals("shred /models/library.xmi null " + LIBRARY.length() + " bytes", records.get(before)); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("delete /models/library.xmi null", records.get(before + 1)); //$NON-NLS-1$
        // Only two records come from the four sends: the library add and its delete.
        assertEquals(before + 2, records.size());
        // the .vdb and the ignored model are still shredded into the tables
        assertEquals(2, count("SELECT COUNT(*) FROM DD_MDL")); //$NON-NLS-1$
    }
}
