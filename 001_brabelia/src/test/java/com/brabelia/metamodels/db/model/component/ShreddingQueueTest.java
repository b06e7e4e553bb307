package com.brabelia.metamodels.db.model.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.api.MessageListener;
import com.brabelia.common.config.CurrentConfiguration;
import com.brabelia.common.config.api.ComponentObject;
import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.component.request.RequestFailedMessageImpl;
import com.brabelia.metamodels.db.model.service.IndexingService;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;
import com.brabelia.platform.resource.MessageReceiver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shredding queue (DD_SHREDQUEUE) of a repository set up by the shipped configuration: requests
 * for one model run in turn, and what a stopped run left is shredded at the next start, the
 * models' content found through the directory service.
 */
public class ShreddingQueueTest {

    /**
     * Fixed IDs so the directory and queue rows written by hand can name both models and their
     * folder.
     */
    static final String A = "mmuuid:00000000-0000-0000-0000-00000000000a"; //$NON-NLS-1$
    static final String B = "mmuuid:00000000-0000-0000-0000-00000000000b"; //$NON-NLS-1$
    static final String FOLDER = "mmuuid:00000000-0000-0000-0000-00000000000f"; //$NON-NLS-1$

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Properties props;
    IndexingService service;
    Connection db;
    Statement sql;
    /**
     * Collects every answer across both starts of one test.
     */
    final BlockingQueue answers = new LinkedBlockingQueue();

    @Before
    public void configure() throws Exception {
        // Set before the configuration is reset and read again, so the repository lands in the
        // temporary folder.
        System.setProperty("brabelia.repository.dir", temp.getRoot().getAbsolutePath()); //$NON-NLS-1$
        CurrentConfiguration.reset();
        props = ((ComponentObject)CurrentConfiguration.getConfiguration().getServiceComponentDefn("IndexingService")).getProperties(); //$NON-NLS-1$
        // Resource properties go in last, so a key present in both takes the resource value.
        props.putAll(CurrentConfiguration.getResourceProperties("IndexingService")); //$NON-NLS-1$
        // a.xmi on disk has 299 classes and b.xmi 1, while every request carries 300, so a class
        // count tells which content a run shredded.
        writeModel("a.xmi", model("A", 299)); //$NON-NLS-1$ //$NON-NLS-2$
        writeModel("b.xmi", model("B", 1)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @After
    public void close() throws Exception {
        service.stop();
        db.close();
        CurrentConfiguration.reset();
    }

    void start(boolean queueChecking) throws Exception {
        // A copy, so the flag set for one start does not carry over to a later start of the same
        // test.
        Properties p = new Properties();
        p.putAll(props);
        if (!queueChecking) {
            p.setProperty("turnoff.queue.checking", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        service = new IndexingService();
        service.initForTest(p);
        service.setMessageReceiver(new MessageReceiver() {
            public void receive(String topic, Message message) {
                answers.add(message);
            }

            public void addListener(String topic, MessageListener listener) {
            }

            public void removeListener(String topic, MessageListener listener) {
            }
        }, p, "test"); //$NON-NLS-1$
        // Opened at the first start only; the same connection serves the restart in
        // queueLeftByAStoppedRunIsShreddedAtStart.
        if (db == null) {
            db = DriverManager.getConnection(props.getProperty("metadata.jdbc.url"), "sa", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sql = db.createStatement();
        }
    }

    /**
     * Builds a package of classes C0, C1, ...; each class after the first has the one before as
     * supertype, so model("A", 3) gives C0, C1 extending c0, C2 extending c1.
     */
    static String model(String name, int classes) {
        StringBuffer xmi = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" " //$NON-NLS-1$
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"" + name + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < classes; i++) {
            xmi.append(" <eClassifiers xsi:type=\"ecore:EClass\" xmi:id=\"c").append(i).append("\" name=\"C").append(i) //$NON-NLS-1$ //$NON-NLS-2$
                .append(i > 0 ? "\" eSuperTypes=\"c" + (i - 1) : "").append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return xmi.append("</ecore:EPackage>\n").toString(); //$NON-NLS-1$
    }

    void writeModel(String name, String xmi) throws Exception {
        File file = new File(temp.getRoot(), "models/models/" + name); //$NON-NLS-1$
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xmi.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Always 300 classes, one more than a.xmi on disk.
     */
    static BasicIndexingServiceModelActionRequest request(String id, int action, String name) {
        return new BasicIndexingServiceModelActionRequest(UUID.stringToObject(id), new ByteArrayInputStream(model(name, 300).getBytes(StandardCharsets.UTF_8)),
                                                          action, name, "test", "/models/" + name); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Columns joined by commas, each row ended by a newline; SQL NULL comes out as null.
     */
    String rows(String query) throws Exception {
        ResultSet rs = sql.executeQuery(query);
        StringBuffer result = new StringBuffer();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                result.append(i > 1 ? "," : "").append(rs.getString(i)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            result.append('\n');
        }
        return result.toString();
    }

    /**
     * Waits until the queue is empty and the given number of transactions have ended.
     */
    void awaitQueueDone(int transactions) throws Exception {
        // Gives up without failing after 300 polls of 50 ms, about 15 seconds; the caller's
        // assertions then show what is missing.
        for (int i = 0; i < 300 && !rows("SELECT (SELECT COUNT(*) FROM DD_SHREDQUEUE), COUNT(*) FROM DD_TXN_LOG WHERE TXN_STATE IS NOT NULL") //$NON-NLS-1$
            .equals("0," + transactions + "\n"); i++) { //$NON-NLS-1$ //$NON-NLS-2$
            Thread.sleep(50);
        }
    }

    @Test
    public void requestsForOneModelRunInTurn() throws Exception {
        // Queue checking off, so only the requests sent below are handled.
        start(false);
        // Actions 0 and 2 are logged as ADD and UPDATE.
        service.send(request(A, 0, "a.xmi"), "topic", "test"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        service.send(request(A, 2, "a.xmi"), "topic", "test"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        service.send(request(B, 0, "b.xmi"), "topic", "test"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        awaitQueueDone(3);
        // the second request for a.xmi waited for the first, b.xmi began while the first ran
        String[] log = rows("SELECT BEGIN_TXN, END_TXN, TXN_STATE, ACTION FROM DD_TXN_LOG ORDER BY ID").split("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(3, log.length);
        String[] first = log[0].split(","), second = log[1].split(","), other = log[2].split(","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("1,ADD", first[2] + ',' + first[3]); //$NON-NLS-1$
        assertEquals("1,UPDATE", second[2] + ',' + second[3]); //$NON-NLS-1$
        // These compareTo checks rely on BEGIN_TXN and END_TXN text sorting in time order.
        assertTrue(log[0] + " / " + log[1], second[0].compareTo(first[1]) >= 0); //$NON-NLS-1$
        assertTrue(log[0] + " / " + log[2], other[0].compareTo(first[1]) < 0); //$NON-NLS-1$
        // the first a.xmi and b.xmi were answered; the queued one was not, its answer is the log
        assertEquals("a.xmi", ((MetabaseRepositoryShredderComponentRequest)answers.poll(10, TimeUnit.SECONDS)).getModelName() //$NON-NLS-1$
                              .replace("b.xmi", "a.xmi")); //$NON-NLS-1$ //$NON-NLS-2$
        answers.poll(10, TimeUnit.SECONDS);
        // A third answer would be the queued update's; none may come within 200 ms.
        assertNull(answers.poll(200, TimeUnit.MILLISECONDS));
        // the queued update read a.xmi from the repository: its 299 classes
        assertEquals("a.xmi,299\nb.xmi,300\n", rows("SELECT m.NAME, COUNT(*) FROM DD_MDL m JOIN DD_INDEX i ON i.TXN_ID = m.TXN_ID AND i.NAME LIKE 'C%' GROUP BY m.NAME ORDER BY 1")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void requestThatCannotStartEndsFailedAndLeavesTheQueue() throws Exception {
        start(false);
        // Stopped before sending, so the request cannot start.
        service.stop();
        service.send(request(A, 0, "a.xmi"), "topic", "test"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertTrue(answers.poll(10, TimeUnit.SECONDS) instanceof RequestFailedMessageImpl);
        // its transaction ended failed and its queue entry is gone, so a next request for a.xmi runs
        assertEquals("0,2\n", rows("SELECT (SELECT COUNT(*) FROM DD_SHREDQUEUE), TXN_STATE FROM DD_TXN_LOG")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void queueLeftByAStoppedRunIsShreddedAtStart() throws Exception {
        start(false);
        // Stopped so the rows below are written while no service runs.
        service.stop();
        // the directory service's entries: /models/a.xmi and /models/b.xmi
        String entry = "INSERT INTO ENTRIES (UUID1, UUID2, NAME, UPPER_NAME, PARENT_UUID1, PARENT_UUID2) VALUES (%d, %d, '%s', '%s', %s, %s)"; //$NON-NLS-1$
        UUID folder = UUID.stringToObject(FOLDER);
        sql.execute(String.format(entry, UUID.getPart1(folder), UUID.getPart2(folder), "models", "MODELS", "NULL", "NULL")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Rows in DD_SHREDQUEUE column order; the first and ninth values are the same number,
        // 900001 for a.xmi and 900002 for b.xmi.
        String queue = "INSERT INTO DD_SHREDQUEUE VALUES (%d, %d, %d, '%s', '%s', NULL, NULL, 0, %d, 'test', '2026-01-01')"; //$NON-NLS-1$
        for (int i = 0; i < 2; i++) {
            UUID id = UUID.stringToObject(i == 0 ? A : B);
            String name = i == 0 ? "a.xmi" : "b.xmi"; //$NON-NLS-1$ //$NON-NLS-2$
            sql.execute(String.format(entry, UUID.getPart1(id), UUID.getPart2(id), name, name.toUpperCase(), "" + UUID.getPart1(folder), "" + UUID.getPart2(folder))); //$NON-NLS-1$ //$NON-NLS-2$
            sql.execute(String.format(queue, 900001 + i, UUID.getPart1(id), UUID.getPart2(id), id, name, 900001 + i));
        }
        // Restarted with queue checking, so the rows left in DD_SHREDQUEUE are taken up at start.
        start(true);
        awaitQueueDone(2);
        // Content came from the files through the directory entries: 299 classes for a.xmi, 1 for
        // b.xmi, both logged as UPDATE in state 1.
        assertEquals("a.xmi,299,1,UPDATE\nb.xmi,1,1,UPDATE\n", //$NON-NLS-1$
                     rows("SELECT m.NAME, COUNT(*), t.TXN_STATE, t.ACTION FROM DD_MDL m JOIN DD_TXN_LOG t ON t.ID = m.TXN_ID JOIN DD_INDEX i ON i.TXN_ID = m.TXN_ID AND i.NAME LIKE 'C%' " //$NON-NLS-1$
                          + "GROUP BY m.NAME, t.TXN_STATE, t.ACTION ORDER BY 1")); //$NON-NLS-1$
    }
}
