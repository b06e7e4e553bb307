/*
 * Runs ConnectionTransactions against a fresh in-memory H2 database per test, in which schemas A
 * and B each hold a table T. The connection under test is the XA connection's own Connection, so
 * an insert made with it joins whatever local transaction or XA branch is open. A second plain
 * connection, other, counts the rows that are committed. Local calls go through transactions.local
 * and XA calls through the XAResource methods. Requests the connection never makes (status,
 * need-transaction checks, a timed begin) go straight to the processor through send. Several tests
 * also compare the tracking records, which read "txnID txnPoint cmdPoint connection user vdb
 * version".
 */
package com.brabelia.dqp.internal.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
 * Transactions of a client connection where the engine joins TransactionProcessor: the
 * connection's ConnectionTransactions over the embedded engine's services, each call checked
 * against what the H2 database of the VDB really holds; the requests the engine does not send go
 * to the processor that it created. Begins behind the licence check: this test's own call says
 * whether transactions are allowed.
 */
public class TransactionProcessorTest {

    /**
     * Gives each test its own database name: txn1, txn2 and so on. It is static so the count
     * survives JUnit creating a new test instance for each method.
     */
    private static int dbCount;

    private Connection other;
    private XAConnection xaConnection;
    private Connection connection;
    private EmbeddedTrackingService tracking;
    private ConnectionTransactions transactions;

    @Before
    public void setUp() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while connections to it open and
        // close. tearDown ends it with SHUTDOWN.
        ds.setURL("jdbc:h2:mem:txn" + (++dbCount) + ";DB_CLOSE_DELAY=-1"); //$NON-NLS-1$ //$NON-NLS-2$
        other = ds.getConnection();
        // The tests treat A and B as two models of the VDB, so a batch touching both counts as
        // updating more than one model.
        other.createStatement().execute("CREATE SCHEMA A; CREATE TABLE A.T(I INT); CREATE SCHEMA B; CREATE TABLE B.T(I INT)"); //$NON-NLS-1$
        xaConnection = ds.getXAConnection();
        // Inserts through this connection belong to the branch the XAResource started. With no
        // branch open, they follow its auto-commit state, which a local begin turns off and commit
        // or rollback turns back on.
        connection = xaConnection.getConnection();
        tracking = new EmbeddedTrackingService(true);
        transactions = connect(true);
    }

    private ConnectionTransactions connect(boolean transactionsAllowed) throws Exception {
        // Both services share the one connection and its XAResource. The identity c1, ann, Parts,
        // 1 is the one send puts on its messages and the one every expected tracking record ends
        // with.
        return new ConnectionTransactions(new EmbeddedTransactionService(connection, xaConnection.getXAResource()),
            new EmbeddedMetadataService("Parts", "1", connection), tracking, transactionsAllowed, "c1", "ann", "Parts", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    @After
    public void tearDown() throws Exception {
        xaConnection.close();
        // SHUTDOWN through other ends the in-memory database, so nothing carries over to the next
        // test.
        other.createStatement().execute("SHUTDOWN"); //$NON-NLS-1$
    }

    private TransactionMessage send(int type) throws Exception {
        TransactionMessage msg = new TransactionMessage(type);
        msg.setConnection("c1", "ann", "Parts", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        return send(msg);
    }

    /** A request the engine does not send, from this thread, as the connection's local calls are */
    private TransactionMessage send(TransactionMessage msg) throws Exception {
        // The calling thread's id goes on the message so that the processor looks at the same
        // thread's transaction that transactions.local opened.
        msg.setThreadIdentifier(String.valueOf(Thread.currentThread().getId()));
        return (TransactionMessage) transactions.processor.proccessTransactionMessage(msg);
    }

    /** @return what the processor's reply to the connection's local call carried */
    private Throwable failure(int type) throws Exception {
        try {
            transactions.local(type);
        } catch (SQLException e) {
            // A failing local call surfaces as an SQLException whose cause is the processor's own
            // exception. Returning the cause lets tests check its type.
            return e.getCause();
        }
        // A local call that succeeds is a test failure here.
        fail();
        return null;
    }

    /** @return the transaction id of the tracking record */
    private String txn(int record) {
        String line = (String) tracking.getRecords().get(record);
        // Records start with the transaction id. For example, "xid1 1 5 c1 ann Parts 1" gives
        // "xid1". Local ids are generated, so tests read them back with this instead of predicting
        // them.
        return line.substring(0, line.indexOf(' '));
    }

    private void insert(String table, int value) throws Exception {
        // Runs on the connection under test, so the row lands inside any open transaction.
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
        // Only the reply's flag is used; the message carries request id 7 and the command to
        // judge.
        return send(msg).isTxnRequired();
    }

    @Test
    public void testWithoutLicenceEveryRequestIsRefused() throws Exception {
        // Replaces the licensed ConnectionTransactions from setUp with one whose
        // transactionsAllowed is false.
        transactions = connect(false);
        String refused = DQPPlugin.Util.getString("TransactionProcessor.Transactions_not_allowed_due_to_license_restriction"); //$NON-NLS-1$
        // Both the need-transaction check and a local begin are refused with the licence message
        // and a BrabeLiaComponentException cause. The XA start below is refused with the same
        // text.
        int[] types = {TransactionMessage.CHECK_NEED_TXN, TransactionMessage.LOCAL_BEGIN};
        for (int i = 0; i < types.length; i++) {
            try {
                transactions.local(types[i]);
                fail();
            } catch (SQLException e) {
                assertEquals(refused, e.getMessage());
                assertTrue(e.getCause() instanceof BrabeLiaComponentException);
            }
        }
        try {
            transactions.start(new TestXid(1), XAResource.TMNOFLAGS);
            fail();
        } catch (XAException e) {
            assertEquals(refused, e.getMessage());
        }
        // The refusals changed nothing: auto-commit is still on, the insert commits at once, and
        // nothing was recorded.
        assertTrue(connection.getAutoCommit());
        insert("A.T", 1); //$NON-NLS-1$
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        assertTrue(tracking.getRecords().isEmpty());
    }

    @Test
    public void testThroughTheDriverTransactionsAreRefusedByTheLicence() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // An archive with no entries: closing an empty ZipOutputStream writes only the end record.
        new ZipOutputStream(archive).close();
        EmbeddedEngine.getInstance().addVDB("TxnVdb", archive.toByteArray(), null); //$NON-NLS-1$
        // Loading the driver class is what makes DriverManager know the jdbc:brabelia URL used
        // below.
        Class.forName("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$
        String refused = DQPPlugin.Util.getString("TransactionProcessor.Transactions_not_allowed_due_to_license_restriction"); //$NON-NLS-1$
        Connection vdb = DriverManager.getConnection("jdbc:brabelia:TxnVdb@mmrofile:mm.properties"); //$NON-NLS-1$
        Statement stmt = vdb.createStatement();
        // Created with auto-commit on, so the table is still there for the new connection at the
        // end of the test.
        stmt.execute("CREATE TABLE T(I INT)"); //$NON-NLS-1$
        try {
            vdb.setAutoCommit(false);
            fail();
        } catch (SQLException e) {
            assertEquals(refused, e.getMessage());
        }
        assertTrue(vdb.getAutoCommit());
        // nor by SQL in any form (after comments, beside other statements, run by one, with
        // whitespace as H2 reads it; executed, queried, batched, prepared), nor through what the
        // connection hands out
        String[] forms = {"SET AUTOCOMMIT FALSE", "/* c */ SET AUTOCOMMIT FALSE", "-- c\nSET AUTOCOMMIT FALSE", "SET AUTOCOMMIT FALSE; SELECT 1", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "SELECT 1; SET AUTOCOMMIT FALSE", "EXECUTE IMMEDIATE 'SET AUTOCOMMIT FALSE'", "select 1; set autocommit false", "/**/SET AUTOCOMMIT FALSE", "/**/SET AUTOCOMMIT FALSE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            "\u00a0SET\u3000AUTOCOMMIT FALSE"}; //$NON-NLS-1$
        // Index 6 ("select 1; set autocommit false") goes through executeQuery, index 7 is batched
        // and index 8 is prepared. Indexes 7 and 8 hold the same text, so one form is tried both
        // ways. The rest go through execute.
        for (int i = 0; i < forms.length; i++) {
            try {
                if (i == 6) {
                    stmt.executeQuery(forms[i]);
                } else if (i == 7) {
                    stmt.addBatch(forms[i]);
                    stmt.executeBatch();
                } else if (i == 8) {
                    vdb.prepareStatement(forms[i]).execute();
                } else {
                    stmt.execute(forms[i]);
                }
                // Naming the form in the failure shows which one switched auto-commit off.
                fail(forms[i]);
            } catch (SQLException e) {
                assertEquals(refused, e.getMessage());
            }
        }
        assertTrue(vdb.getAutoCommit());
        // The connection handed out by the statement and by unwrap is the same object whose
        // setAutoCommit was refused.
        assertSame(vdb, stmt.getConnection());
        assertSame(vdb, vdb.unwrap(Connection.class));
        // The driver's connection is cast to XAConnection, and its XAResource refuses to start a
        // branch with the same licence message.
        try {
            ((XAConnection) vdb).getXAResource().start(new TestXid(1), XAResource.TMNOFLAGS);
            fail();
        } catch (XAException e) {
            assertEquals(refused, e.getMessage());
        }
        // With auto-commit still on, the insert commits at once, so the rollback undoes nothing
        // and the new connection counts 1 row.
        stmt.execute("INSERT INTO T VALUES(1)"); //$NON-NLS-1$
        vdb.rollback();
        vdb.close();
        ResultSet rs = DriverManager.getConnection("jdbc:brabelia:TxnVdb@mmrofile:mm.properties").createStatement().executeQuery("SELECT COUNT(*) FROM T"); //$NON-NLS-1$ //$NON-NLS-2$
        rs.next();
        assertEquals(1, rs.getInt(1));
    }

    @Test
    public void testNeedsTransactionOnlyWhenMoreThanOneModelIsUpdated() throws Exception {
        // Reading from two models, or updating one, needs no transaction.
        assertFalse(needsTxn(new SQLQuery("SELECT * FROM A.T, B.T"))); //$NON-NLS-1$
        assertFalse(needsTxn(new SQLQuery("INSERT INTO A.T VALUES (1)"))); //$NON-NLS-1$
        List twoModels = Arrays.asList(new Command[] {new SQLQuery("INSERT INTO A.T VALUES (1)"), new SQLQuery("update b.t set i = 2")}); //$NON-NLS-1$ //$NON-NLS-2$
        // The two statements update A and B. The lower-case b.t still counts as B, so the batch
        // needs a transaction.
        assertTrue(needsTxn(new BatchedUpdateCommand(twoModels)));
        List oneModel = Arrays.asList(new Command[] {new SQLQuery("INSERT INTO A.T VALUES (1)"), new SQLQuery("DELETE FROM A.T")}); //$NON-NLS-1$ //$NON-NLS-2$
        assertFalse(needsTxn(new BatchedUpdateCommand(oneModel)));
        // unparsable, or naming a group no model holds
        assertFalse(needsTxn(new SQLQuery("MERGE A.T"))); //$NON-NLS-1$
        assertFalse(needsTxn(new SQLQuery("INSERT INTO C.T VALUES (1)"))); //$NON-NLS-1$
        try {
            // A batch member that is a plain Command rather than an SQLQuery makes the check fail
            // with a BrabeLiaComponentException caused by a ClassCastException.
            needsTxn(new BatchedUpdateCommand(Arrays.asList(new Command[] {new Command(Command.TYPE_INSERT, "A.T")}))); //$NON-NLS-1$
            fail();
        } catch (BrabeLiaComponentException e) {
            assertTrue(e.getCause() instanceof ClassCastException);
        }
        // None of the checks ran the commands.
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
    }

    @Test
    public void testLocalBeginCommitAndCommitWithoutTransaction() throws Exception {
        transactions.local(TransactionMessage.LOCAL_BEGIN);
        insert("A.T", 1); //$NON-NLS-1$
        insert("B.T", 1); //$NON-NLS-1$
        // Mid-transaction the status is active, and neither insert is visible to other.
        assertEquals(Status.STATUS_ACTIVE, send(TransactionMessage.LOCAL_GET_STATUS).getTxnStatus());
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        transactions.local(TransactionMessage.LOCAL_COMMIT);
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(1, committedRows("B.T")); //$NON-NLS-1$
        // Commit turns auto-commit back on.
        assertTrue(connection.getAutoCommit());

        // A second commit, with no transaction open, fails with a BrabeLiaRuntimeException. The
        // status reply then says STATUS_UNKNOWN and carries that exception.
        assertTrue(failure(TransactionMessage.LOCAL_COMMIT) instanceof BrabeLiaRuntimeException);
        TransactionMessage status = send(TransactionMessage.LOCAL_GET_STATUS);
        assertEquals(Status.STATUS_UNKNOWN, status.getTxnStatus());
        assertTrue(status.getException() instanceof BrabeLiaRuntimeException);
        String id = txn(0);
        // Only begin (point 1, command 1) and commit (point 2, command 2) were recorded; the
        // failed commit and the status requests add nothing.
        assertEquals(Arrays.asList(new String[] {id + " 1 1 c1 ann Parts 1", id + " 2 2 c1 ann Parts 1"}), tracking.getRecords()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void testLocalSecondBeginAndRollback() throws Exception {
        transactions.local(TransactionMessage.LOCAL_BEGIN);
        insert("A.T", 1); //$NON-NLS-1$
        // A second begin on the same thread fails with NotSupportedException, and the first
        // transaction is still the one the rollback ends.
        assertTrue(failure(TransactionMessage.LOCAL_BEGIN) instanceof NotSupportedException);
        transactions.local(TransactionMessage.LOCAL_ROLLBACK);
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        // After the rollback auto-commit is on again, so this row commits at once. The rollback is
        // recorded as point 2, command 3.
        insert("A.T", 2); //$NON-NLS-1$
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        String id = txn(0);
        assertEquals(Arrays.asList(new String[] {id + " 1 1 c1 ann Parts 1", id + " 2 3 c1 ann Parts 1"}), tracking.getRecords()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void testRollbackOnlyThenCommitRollsBack() throws Exception {
        transactions.local(TransactionMessage.LOCAL_BEGIN);
        insert("A.T", 1); //$NON-NLS-1$
        // Once marked, the status is STATUS_MARKED_ROLLBACK and commit fails with an
        // XATransactionException that rolls the row back. The marking is recorded second, as point
        // 2, command 4.
        transactions.local(TransactionMessage.LOCAL_SET_ROLLBACK_ONLY);
        assertEquals(Status.STATUS_MARKED_ROLLBACK, send(TransactionMessage.LOCAL_GET_STATUS).getTxnStatus());
        assertTrue(failure(TransactionMessage.LOCAL_COMMIT) instanceof XATransactionException);
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(txn(0) + " 2 4 c1 ann Parts 1", tracking.getRecords().get(1)); //$NON-NLS-1$

        // the thread is free for the next transaction, which commits only its own row
        transactions.local(TransactionMessage.LOCAL_BEGIN);
        insert("A.T", 2); //$NON-NLS-1$
        transactions.local(TransactionMessage.LOCAL_COMMIT);
        // Exactly one committed row, holding 2: the marked transaction's row is gone.
        ResultSet rs = other.createStatement().executeQuery("SELECT I FROM A.T"); //$NON-NLS-1$
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
    }

    @Test
    public void testLocalTimeoutRollsBackAtCommit() throws Exception {
        TransactionMessage begin = new TransactionMessage(TransactionMessage.LOCAL_BEGIN);
        // A one-second timeout. local takes only a type, so this begin is sent through send.
        begin.setTxnTimeout(1);
        send(begin);
        insert("A.T", 1); //$NON-NLS-1$
        // 1100 ms sleeps just past the one-second timeout; the transaction is then marked
        // rollback-only and commit fails.
        Thread.sleep(1100);
        assertEquals(Status.STATUS_MARKED_ROLLBACK, send(TransactionMessage.LOCAL_GET_STATUS).getTxnStatus());
        assertTrue(failure(TransactionMessage.LOCAL_COMMIT) instanceof XATransactionException);
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
    }

    @Test
    public void testXATwoPhaseCommitWithRecoverAndForget() throws Exception {
        Xid xid = new TestXid(1);
        transactions.start(xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        transactions.end(xid, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, transactions.prepare(xid));
        // One call with both scan flags covers the whole recovery scan. The prepared branch is the
        // only one found.
        Xid[] recovered = transactions.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertEquals(1, recovered.length);
        assertArrayEquals(xid.getGlobalTransactionId(), recovered[0].getGlobalTransactionId());
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        // H2 keeps no heuristic outcome: forgetting leaves the branch in doubt
        transactions.forget(xid);
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        transactions.commit(xid, false);
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        // Expected records in order: start (1,5), end (4,6), prepare (4,7), recover (1,10), forget
        // (2,9), commit (2,8). Recover names no branch, so its id field is "null".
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
        transactions.start(xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        transactions.end(xid, XAResource.TMSUCCESS);
        // A one-phase commit commits the ended branch without a prepare.
        transactions.commit(xid, true);
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$

        Xid second = new TestXid(2);
        transactions.start(second, XAResource.TMNOFLAGS);
        insert("A.T", 2); //$NON-NLS-1$
        transactions.end(second, XAResource.TMSUCCESS);
        transactions.rollback(second);
        assertEquals(1, committedRows("A.T")); //$NON-NLS-1$
        // Records 0 to 2 belong to the first branch and 3 and 4 to the second one's start and end,
        // so record 5 is its rollback: point 2, command 11.
        assertEquals(second + " 2 11 c1 ann Parts 1", tracking.getRecords().get(5)); //$NON-NLS-1$
    }

    @Test
    public void testXATimeoutRollsBackAtPrepare() throws Exception {
        // The timeout is accepted, and it applies to the branch started next.
        assertTrue(transactions.setTransactionTimeout(1));
        Xid xid = new TestXid(1);
        transactions.start(xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        transactions.end(xid, XAResource.TMSUCCESS);
        Thread.sleep(1100);
        try {
            transactions.prepare(xid);
            fail();
        } catch (XAException e) {
            // Preparing after the timeout fails with XA_RBTIMEOUT, and the row is never committed.
            assertEquals(XAException.XA_RBTIMEOUT, e.errorCode);
        }
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
        assertEquals(3, tracking.getRecords().size());
    }

    @Test
    public void testXAServerFailures() throws Exception {
        try {
            // No branch exists for xid 9, so commit fails with XAER_NOTA.
            transactions.commit(new TestXid(9), false);
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
        Xid xid = new TestXid(1);
        transactions.start(xid, XAResource.TMNOFLAGS);
        insert("A.T", 1); //$NON-NLS-1$
        // Closing the XA connection under an open branch makes end fail with XAER_RMFAIL, and the
        // row is never committed.
        xaConnection.close();
        try {
            transactions.end(xid, XAResource.TMSUCCESS);
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_RMFAIL, e.errorCode);
        }
        assertEquals(0, committedRows("A.T")); //$NON-NLS-1$
    }

    /**
     * A fixed Xid: format 99, a one-byte global id holding the number, and branch qualifier {1}.
     * Its toString, for example "xid1", is what the tracking records show as the transaction id.
     */
    private static class TestXid implements Xid {

        private final int id;

        TestXid(int id) {
            this.id = id;
        }

        public int getFormatId() {
            return 99;
        }

        public byte[] getGlobalTransactionId() {
            // The cast keeps the low byte only; the ids used here (1, 2 and 9) fit unchanged.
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
