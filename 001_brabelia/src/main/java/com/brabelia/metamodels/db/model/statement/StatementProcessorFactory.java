/*
 * Creates the workers of a statement WorkerPool. Each worker casts its work item to a
 * StatementBatch and runs its inserts on the batch's connection. It queues them as JDBC batches
 * when the pool reports batch-capable connections, and otherwise runs each one at once.
 */
package com.brabelia.metamodels.db.model.statement;

import com.brabelia.common.queue.WorkerFactory;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the workers of the statement pool: each runs a StatementBatch's inserts, as JDBC batches
 * when the pool's connections are batch capable.
 */
public class StatementProcessorFactory implements WorkerFactory {

    private final ConnectionPool pool;

    public StatementProcessorFactory(ConnectionPool pool) {
        this.pool = pool;
    }

    public Worker createWorker() {
        return new Worker() {
            public void process(Object work) throws SQLException {
                run((StatementBatch)work);
            }
        };
    }

    /**
     * Keeps one PreparedStatement per distinct SQL text and reuses it. When batching, the
     * LinkedHashMap runs the batches grouped by SQL in order of first appearance: for inserts A,
     * B, A it runs A's two rows, then B's one. Without batching the inserts run in list order.
     */
    void run(StatementBatch batch) throws SQLException {
        boolean batching = pool.areConnectionsBatchCapable();
        Map prepared = new LinkedHashMap();
        try {
            for (Iterator iter = batch.statements.iterator(); iter.hasNext();) {
                Object[] statement = (Object[])iter.next();
                PreparedStatement ps = (PreparedStatement)prepared.get(statement[0]);
                if (ps == null) {
                    ps = batch.connection.prepareStatement((String)statement[0]);
                    prepared.put(statement[0], ps);
                }
                List values = (List)statement[1];
                int[] types = (int[])statement[2];
                // JDBC parameters are 1-based, hence i + 1. The types array needs at least as many
                // entries as values.
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) == null) {
                        // A null value must be bound with setNull and its type, since setObject
                        // cannot infer one from null.
                        ps.setNull(i + 1, types[i]);
                    } else {
                        ps.setObject(i + 1, values.get(i), types[i]);
                    }
                }
                if (batching) {
                    ps.addBatch();
                } else {
                    ps.executeUpdate();
                }
            }
            if (batching) {
                for (Iterator iter = prepared.values().iterator(); iter.hasNext();) {
                    ((PreparedStatement)iter.next()).executeBatch();
                }
            }
        } finally {
            for (Iterator iter = prepared.values().iterator(); iter.hasNext();) {
                ((PreparedStatement)iter.next()).close();
            }
        }
    }
}
