package com.brabelia.common.id.dbid;

import com.brabelia.common.config.JDBCConnectionPoolHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out long IDs per context (such as "DTTxnID") that stay unique across restarts: each
 * context's next free value is kept in the table DD_IDS of the database that
 * {@link #setConnectionProperties} names, and IDs are reserved from it in blocks.
 */
public final class DBIDGenerator {

    /**
     * IDs reserved per database round trip. Values not handed out before a restart are skipped,
     * never reused.
     */
    private static final int BLOCK_SIZE = 100;
    private static final String SELECT = "SELECT NEXT_ID FROM DD_IDS WHERE CONTEXT = ? FOR UPDATE"; //$NON-NLS-1$
    private static final String INSERT = "INSERT INTO DD_IDS (CONTEXT, NEXT_ID) VALUES (?, ?)"; //$NON-NLS-1$
    private static final String UPDATE = "UPDATE DD_IDS SET NEXT_ID = ? WHERE CONTEXT = ?"; //$NON-NLS-1$

    private static Properties connectionProperties;

    /** context -> long[] {next, end of the reserved block} */
    private static final Map blocks = new HashMap();

    private DBIDGenerator() {
    }

    /**
     * Names the database (JDBCConnectionPoolHelper properties) that holds the DD_IDS table; the
     * blocks reserved so far are dropped.
     */
    public static synchronized void setConnectionProperties(Properties props) {
        connectionProperties = props;
        // Cached blocks came from the previous database, so they are discarded.
        blocks.clear();
    }

    public static synchronized long getID(String context) throws DBIDGeneratorException {
        long[] block = (long[])blocks.get(context);
        // block[1] is exclusive. A block starting at 1 hands out 1 to 100, and the 101st call
        // reserves again.
        if (block == null || block[0] >= block[1]) {
            long first = reserveBlock(context);
            block = new long[] {first, first + BLOCK_SIZE};
            blocks.put(context, block);
        }
        // Returns the current value, then advances it.
        return block[0]++;
    }

    private static long reserveBlock(String context) throws DBIDGeneratorException {
        if (connectionProperties == null) {
            // Reserving fails until setConnectionProperties has been called. The message is the
            // context.
            throw new DBIDGeneratorException(context);
        }
        Connection connection = null;
        try {
            connection = JDBCConnectionPoolHelper.getConnection(connectionProperties, context);
            // A context without a row starts at 1, and a new row is inserted for it.
            long first = 1;
            PreparedStatement select = connection.prepareStatement(SELECT);
            select.setString(1, context);
            ResultSet set = select.executeQuery();
            boolean exists = set.next();
            if (exists) {
                first = set.getLong(1);
            }
            select.close();
            // The row stores the next free value: reserving from 201 writes 301.
            PreparedStatement write = connection.prepareStatement(exists ? UPDATE : INSERT);
            // The parameter order differs. UPDATE takes NEXT_ID first, while INSERT takes CONTEXT
            // first.
            write.setLong(exists ? 1 : 2, first + BLOCK_SIZE);
            write.setString(exists ? 2 : 1, context);
            write.executeUpdate();
            write.close();
            // Auto-commit is off, so this commit is what stores the new value. The FOR UPDATE lock
            // is held until then.
            connection.commit();
            return first;
        } catch (Exception e) {
            // Any failure, including driver loading, surfaces with the context as the message. No
            // block is cached for it.
            throw new DBIDGeneratorException(e, context);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }
}
