package com.brabelia.metamodels.db.model.statement;

import com.brabelia.common.comm.api.Message;
import com.brabelia.common.queue.WorkerPool;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.component.request.StatusListener;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Makes the statement target of each request. A target gathers the inserts and hands them, every
 * <code>batchSize</code> inserts and at each flush, to the statement pool, waiting until they
 * ran. All the inserts of one request run on one connection in one transaction: it is committed
 * when the request is done (state 4) and rolled back when it fails (state 5), so a model that
 * fails leaves no rows. A failed insert throws from put or flush and the target writes nothing
 * more.
 */
public class StatementTargetFactoryImpl {

    private final WorkerPool statementPool;
    private final int batchSize;
    private final ConnectionPool pool;

    public StatementTargetFactoryImpl(WorkerPool statementPool, int batchSize, ConnectionPool pool) {
        this.statementPool = statementPool;
        // A size below 1 becomes 1, so every put flushes at once.
        this.batchSize = Math.max(1, batchSize);
        this.pool = pool;
    }

    public StatementTarget createTarget(MetabaseRepositoryShredderComponentRequest request) {
        Target target = new Target(request);
        // Registered so that the end state of the request commits or rolls back the connection.
        request.addStatusListener(target);
        return target;
    }

    private class Target implements StatementTarget, StatusListener {
        private final MetabaseRepositoryShredderComponentRequest request;
        private List pending = new ArrayList();
        private Connection connection;
        private boolean failed;

        Target(MetabaseRepositoryShredderComponentRequest request) {
            this.request = request;
        }

        /**
         * req is not used; the target's own request gives the user and receives the errors.
         */
        public synchronized void put(String sql, List values, int[] sqlTypes, MetabaseRepositoryShredderComponentRequest req) {
            if (failed) {
                return;
            }
            // values is copied, so the caller may reuse its list; sqlTypes is kept as given.
            pending.add(new Object[] {sql, new ArrayList(values), sqlTypes});
            if (pending.size() >= batchSize) {
                flush();
            }
        }

        public synchronized void flush() {
            if (failed || pending.isEmpty()) {
                return;
            }
            // pending is swapped out before running, so a failed batch is not sent again.
            List statements = pending;
            pending = new ArrayList();
            try {
                if (connection == null) {
                    // Taken at the first flush, for the request's user. A request with no inserts
                    // never takes a connection.
                    connection = pool.getConnection(request.getUserName());
                }
                // get() waits for the worker, so batches on this connection run one at a time and
                // in order.
                statementPool.addWork(new StatementBatch(connection, statements)).get();
            } catch (Exception e) {
                failed = true;
                // Reports the worker's own exception rather than its ExecutionException wrapper.
                Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                request.addErrorStatus(cause.getMessage(), cause);
                throw new IllegalStateException(cause.getMessage(), cause);
            }
        }

        public synchronized void requestProcessingEvent(Status status, Message message) {
            // Only states 4 and 5 end the transaction. Inserts still pending at state 4 are not
            // written, so flush must come before the request is done.
            if (connection == null || (status.getCode() != 4 && status.getCode() != 5)) {
                return;
            }
            try {
                // A target that failed is rolled back even at state 4.
                if (status.getCode() == 4 && !failed) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } catch (SQLException e) {
                request.addErrorStatus(e.getMessage(), e);
                DBModelPlugin.Util.log(IStatus.ERROR, e, e.getMessage());
            } finally {
                pool.returnConnection(connection);
                // Cleared so that a second end event does nothing and a later flush takes a new
                // connection.
                connection = null;
            }
        }

        public void statementAdded(Message message) {
        }

        public void statementProcessed(Message message) {
        }
    }
}
