package com.brabelia.dqp.internal.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaRuntimeException;
import com.brabelia.common.xa.XATransactionException;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.embedded.EmbeddedEngine;
import com.brabelia.dqp.embedded.EmbeddedMetadataService;
import com.brabelia.dqp.embedded.EmbeddedTrackingService;
import com.brabelia.dqp.embedded.EmbeddedTransactionService;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.TransactionMessage;
import com.brabelia.query.sql.lang.BatchedUpdateCommand;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.SQLQuery;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.sql.XAConnection;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transaction requests sent to a TransactionProcessor over the embedded engine's services, each
 * checked against what the H2 database of the VDB really holds. Begins behind the licence check.
 */
public class TransactionProcessorTest {

    private static int dbCount;

    private Connection other;
    private XAConnection xaConnection;
    private Connection connection;
    private EmbeddedTrackingService tracking;
    private TransactionProcessor processor;

    @Before
    public void setUp() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:txn" + (++dbCount) + ";DB_CLOSE_DELAY=-1"); //$NON-NLS-1$ //$NON-NLS-2$
        other = ds.getConnection();
        other.createStatement().execute("CREATE SCHEMA A; CREATE TABLE A.T(I INT); CREATE SCHEMA B; CREATE TABLE B.T(I INT)"); //$NON-NLS-1$
        xaConnection = ds.getXAConnection();
        connection = xaConnection.getConnection();
        tracking = new EmbeddedTrackingService(true);
        processor = new TransactionProcessor(new EmbeddedTransactionService(connection, xaConnection.getXAResource()),
            new EmbeddedMetadataService("Parts", "1", connection), tracking, true); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @After
    public void tearDown() throws Exception {
        xaConnection.close();
        other.createStatement().execute("SHUTDOWN"); //$NON-NLS-1$
    }

    private TransactionMessage send(int type) throws Exception {
        TransactionMessage msg = new TransactionMessage(type);
        msg.setConnection("c1", "ann", "Parts", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        msg.setThreadIdentifier("thread-1"); //$NON-NLS-1$
        return send(msg);
    }

    private TransactionMessage send(TransactionMessage msg) throws Exception {
        return (TransactionMessage) processor.proccessTransactionMessage(msg);
    }

    private TransactionMessage sendXA(int type, Xid xid, int parameter) throws Exception {
        TransactionMessage msg = new TransactionMessage(type);
        msg.setConnection("c1", "ann", "Parts", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        msg.setXid(xid);
        msg.setParameter(parameter);
        return send(msg);
    }

    private void insert(String table, int value) throws Exception {
        connection.createStatement().execute("INSERT INTO " + table + " VALUES(" + value + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** The rows of the table as another connection sees them, i.e. what is committed. */
    private int committedRows(String table) throws Exception {
        ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM " + table); //$NON-NLS-1$
        rs.next();
        return rs.getInt(1);
    }

    private boolean needsTxn(Command command) throws Exception {
        TransactionMessage msg = new TransactionMessage(TransactionMessage.CHECK_NEED_TXN);
        msg.setConnection("c1", "ann", "Parts", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        msg.setRequestID(new RequestID(7));
        msg.setCommand(command);
        return send(msg).isTxnRequired();
    }

    @Test
    public void testWithoutLicenceEveryRequestIsRefused() throws Exception {
        processor = new TransactionProcessor(new EmbeddedTransactionService(connection, xaConnection.getXAResource()),
            new EmbeddedMetadataService("Parts", "1", connection), tracking, false); //$NON-NLS-1$ //$NON-NLS-2$
        int[] types = {TransactionMessage.CHECK_NEED_TXN, TransactionMessage.LOCAL_BEGIN, TransactionMessage.XA_START};
        for (int i = 0; i < types.length; i++) {
            try {
                sendXA(types[i], new TestXid(1), XAResource.TMNOFLAGS);
                fail();
            } catch (BrabeLiaComponentException e) {
                assertEquals(DQPPlugin.Util.getString("TransactionProcessor.Transactions_not_allowed_due_to_license_restriction"), e.getMessage()); //$NON-NLS-1$
            }
        }
        assertTrue(connection.getAutoCommit());
        insert("A.T", 1); //$NON-NLS-1$
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        assertTrue(tracking.getRecords().isEmpty());
    }

    @Test
    public void testThroughTheDriverTransactionsAreRefusedByTheLicence() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        new ZipOutputStream(archive).close();
        EmbeddedEngine.getInstance().addVDB("TxnVdb", archive.toByteArray(), null); //$NON-NLS-1$
        Class.forName("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$
        String refused = DQPPlugin.Util.getString("TransactionProcessor.Transactions_not_allowed_due_to_license_restriction"); //$NON-NLS-1$
        Connection vdb = DriverManager.getConnection("jdbc:brabelia:TxnVdb@mmrofile:mm.properties"); //$NON-NLS-1$
        Statement stmt = vdb.createStatement();
        stmt.execute("CREATE TABLE T(I INT)"); //$NON-NLS-1$
        try {
            vdb.setAutoCommit(false);
            fail();
        } catch (SQLException e) {
            assertEquals(refused, e.getMessage());
        }
        assertTrue(vdb.getAutoCommit());
        // nor by SQL, nor through what the connection hands out
        try {
            stmt.execute("SET AUTOCOMMIT FALSE"); //$NON-NLS-1$
            fail();
        } catch (SQLException e) {
            assertEquals(refused, e.getMessage());
        }
        assertSame(vdb, stmt.getConnection());
        assertSame(vdb, vdb.unwrap(Connection.class));
        try {
            ((XAConnection) vdb).getXAResource().start(new TestXid(1), XAResource.TMNOFLAGS);
            fail();
        } catch (XAException e) {
            assertEquals(refused, e.getMessage());
        }
        stmt.execute("INSERT INTO T VALUES(1)"); //$NON-NLS-1$
        vdb.rollback();
        vdb.close();
        ResultSet rs = DriverManager.getConnection("jdbc:brabelia:TxnVdb@mmrofile:mm.properties").createStatement().executeQuery("SELECT COUNT(*) FROM T"); //$NON-NLS-1$ //$NON-NLS-2$
        rs.next();
        assertEquals(1, rs.getInt(1));
    }

    @Test
    public void testNeedsTransactionOnlyWhenMoreThanOneModelIsUpdated() throws Exception {
        assertFalse(needsTxn(new SQLQuery("SELECT * FROM A.T, B.T"))); //$NON-NLS-1$
        assertFalse(needsTxn(new SQLQuery("INSERT INTO A.T VALUES (1)"))); //$NON-NLS-1$
        List twoModels = Arrays.asList(new Command[] {new SQLQuery("INSERT INTO A.T VALUES (1)"), new SQLQuery("update b.t set i = 2")}); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(needsTxn(new BatchedUpdateCommand(twoModels)));
        List oneModel = Arrays.asList(new Command[] {new SQLQuery("INSERT INTO A.T VALUES (1)"), new SQLQuery("DELETE FROM A.T")}); //$NON-NLS-1$ //$NON-NLS-2$
        assertFalse(needsTxn(new BatchedUpdateCommand(oneModel)));
        // unparsable, or naming a group no model holds
        assertFalse(needsTxn(new SQLQuery("MERGE A.T"))); //$NON-NLS-1$
        assertFalse(needsTxn(new SQLQuery("INSERT INTO C.T VALUES (1)"))); //$NON-NLS-1$
        try {
            needsTxn(new BatchedUpdateCommand(Arrays.asList(new Command[] {new Command(Command.TYPE_INSERT, "A.T")}))); //$NON-NLS-1$
            fail();
        } catch (BrabeLiaComponentException e) {
            assertTrue(e.getCause() instanceof ClassCastException);
        }
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
    }

    @Test
    public void testLocalBeginCommitAndCommitWithoutTransaction() throws Exception {
        TransactionMessage begun = send(TransactionMessage.LOCAL_BEGIN);
        assertNull(begun.getException());
        String id = begun.getMMXid();
        insert("A.T", 1); //$NON-NLS-1$
        insert("B.T", 1); //$NON-NLS-1$
        assertEquals(Status.STATUS_ACTIVE, send(TransactionMessage.LOCAL_GET_STATUS).getTxnStatus());
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        assertNull(send(TransactionMessage.LOCAL_COMMIT).getException());
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(1, committedRows("B.T")); //$NON-NLS-1$
        assertTrue(connection.getAutoCommit());

        TransactionMessage again = send(TransactionMessage.LOCAL_COMMIT);
        assertTrue(again.getException() instanceof BrabeLiaRuntimeException);
        TransactionMessage status = send(TransactionMessage.LOCAL_GET_STATUS);
        assertEquals(Status.STATUS_UNKNOWN, status.getTxnStatus());
        assertTrue(status.getException() instanceof BrabeLiaRuntimeException);
        assertEquals(Arrays.asList(new String[] {id + " 1 1 c1 ann Parts 1", id + " 2 2 c1 ann Parts 1"}), tracking.getRecords()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void testLocalSecondBeginAndRollback() throws Exception {
        String id = send(TransactionMessage.LOCAL_BEGIN).getMMXid();
        insert("A.T", 1); //$NON-NLS-1$
        assertTrue(send(TransactionMessage.LOCAL_BEGIN).getException() instanceof NotSupportedException);
        assertNull(send(TransactionMessage.LOCAL_ROLLBACK).getException());
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        insert("A.T", 2); //$NON-NLS-1$
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(Arrays.asList(new String[] {id + " 1 1 c1 ann Parts 1", id + " 2 3 c1 ann Parts 1"}), tracking.getRecords()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void testRollbackOnlyThenCommitRollsBack() throws Exception {
        String id = send(TransactionMessage.LOCAL_BEGIN).getMMXid();
        insert("A.T", 1); //$NON-NLS-1$
        assertNull(send(TransactionMessage.LOCAL_SET_ROLLBACK_ONLY).getException());
        assertEquals(Status.STATUS_MARKED_ROLLBACK, send(TransactionMessage.LOCAL_GET_STATUS).getTxnStatus());
        assertTrue(send(TransactionMessage.LOCAL_COMMIT).getException() instanceof XATransactionException);
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(id + " 2 4 c1 ann Parts 1", tracking.getRecords().get(1)); //$NON-NLS-1$

        // the thread is free for the next transaction, which commits only its own row
        assertNull(send(TransactionMessage.LOCAL_BEGIN).getException());
        insert("A.T", 2); //$NON-NLS-1$
        assertNull(send(TransactionMessage.LOCAL_COMMIT).getException());
        ResultSet rs = other.createStatement().executeQuery("SELECT I FROM A.T"); //$NON-NLS-1$
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
    }

    @Test
    public void testLocalTimeoutRollsBackAtCommit() throws Exception {
        TransactionMessage begin = new TransactionMessage(TransactionMessage.LOCAL_BEGIN);
        begin.setThreadIdentifier("thread-1"); //$NON-NLS-1$
        begin.setTxnTimeout(1);
        send(begin);
        insert("A.T", 1); //$NON-NLS-1$
        Thread.sleep(1100);
        assertEquals(Status.STATUS_MARKED_ROLLBACK, send(TransactionMessage.LOCAL_GET_STATUS).getTxnStatus());
        assertTrue(send(TransactionMessage.LOCAL_COMMIT).getException() instanceof XATransactionException);
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
    }

    @Test
    public void testXATwoPhaseCommitWithRecoverAndForget() throws Exception {
        Xid xid = new TestXid(1);
        sendXA(TransactionMessage.XA_START, xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        sendXA(TransactionMessage.XA_END, xid, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, sendXA(TransactionMessage.XA_PREPARE, xid, -1).getParameter());
        Xid[] recovered = sendXA(TransactionMessage.XA_RECOVER, null, XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).getRecoveredXids();
        assertEquals(1, recovered.length);
        assertArrayEquals(xid.getGlobalTransactionId(), recovered[0].getGlobalTransactionId());
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        // H2 keeps no heuristic outcome: forgetting leaves the branch in doubt
        sendXA(TransactionMessage.XA_FORGET, xid, 0);
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        sendXA(TransactionMessage.XA_COMMIT, xid, 0);
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        String[] steps = {" 1 5", " 4 6", " 4 7", " 1 10", " 2 9", " 2 8"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        List records = tracking.getRecords();
        assertEquals(steps.length, records.size());
        for (int i = 0; i < steps.length; i++) {
            String txn = i == 3 ? "null" : xid.toString(); //$NON-NLS-1$
            assertEquals(txn + steps[i] + " c1 ann Parts 1", records.get(i)); //$NON-NLS-1$
        }
    }

    @Test
    public void testXAOnePhaseCommitAndRollback() throws Exception {
        Xid xid = new TestXid(1);
        sendXA(TransactionMessage.XA_START, xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        sendXA(TransactionMessage.XA_END, xid, XAResource.TMSUCCESS);
        sendXA(TransactionMessage.XA_COMMIT, xid, 1);
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$

        Xid second = new TestXid(2);
        sendXA(TransactionMessage.XA_START, second, XAResource.TMNOFLAGS);
        insert("A.T", 2); //$NON-NLS-1$
        sendXA(TransactionMessage.XA_END, second, XAResource.TMSUCCESS);
        sendXA(TransactionMessage.XA_ROLLBACK, second, 0);
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(second + " 2 11 c1 ann Parts 1", tracking.getRecords().get(5)); //$NON-NLS-1$
    }

    @Test
    public void testXATimeoutRollsBackAtPrepare() throws Exception {
        TransactionMessage timeout = new TransactionMessage(TransactionMessage.XA_SET_TIMEOUT);
        timeout.setTxnTimeout(1);
        send(timeout);
        Xid xid = new TestXid(1);
        sendXA(TransactionMessage.XA_START, xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        sendXA(TransactionMessage.XA_END, xid, XAResource.TMSUCCESS);
        Thread.sleep(1100);
        try {
            sendXA(TransactionMessage.XA_PREPARE, xid, 0);
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XA_RBTIMEOUT, e.errorCode);
        }
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(3, tracking.getRecords().size());
    }

    @Test
    public void testXAServerFailures() throws Exception {
        try {
            sendXA(TransactionMessage.XA_COMMIT, new TestXid(9), 0);
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
        Xid xid = new TestXid(1);
        sendXA(TransactionMessage.XA_START, xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        xaConnection.close();
        try {
            sendXA(TransactionMessage.XA_END, xid, XAResource.TMSUCCESS);
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_RMFAIL, e.errorCode);
        }
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
    }

    private static class TestXid implements Xid {

        private final int id;

        TestXid(int id) {
            this.id = id;
        }

        public int getFormatId() {
            return 99;
        }

        public byte[] getGlobalTransactionId() {
            return new byte[] {(byte) id};
        }

        public byte[] getBranchQualifier() {
            return new byte[] {1};
        }

        public String toString() {
            return "xid" + id; //$NON-NLS-1$
        }
    }
}
