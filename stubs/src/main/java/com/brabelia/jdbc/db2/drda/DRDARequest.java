/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.db2.DB2ImplConnection;
import com.brabelia.util.UtilException;

import java.sql.SQLException;

/**
 * A request of a connection: it is written and sent by submitRequest, and its reply read by
 * processReply.
 */
public abstract class DRDARequest {

    private static final String COMMUNICATION_ERROR = "08S01"; //$NON-NLS-1$

    public DB2ImplConnection implConn;
    public DRDACommunication comm;
    public DRDAByteOrderedDataReader reader;
    public DRDAByteOrderedDataWriter writer;

    protected DRDARequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer) {
        this.implConn = implConn;
        this.comm = comm;
        this.reader = reader;
        this.writer = writer;
    }

    public void submitRequest() throws SQLException {
        try {
            reader.empty();
            write();
            writer.send(null);
        } catch (UtilException e) {
            throw communicationError(e);
        }
    }

    /**
     * Writes the request's command and arguments.
     */
    protected abstract void write() throws UtilException;

    /**
     * Reads the reply, or what is left of the current one: an ERROR item is thrown as the
     * server's SQLException.
     */
    public void processReply(BaseWarnings warnings) throws SQLException {
        try {
            if (reader.atEndOfReply()) {
                reader.readReply();
            }
            while (!reader.atEndOfReply()) {
                if (!readItem(reader.readInt16(), warnings)) {
                    return;
                }
            }
        } catch (UtilException e) {
            throw communicationError(e);
        }
    }

    /**
     * Reads the body of a reply item; false stops the reading, leaving the rest of the reply in
     * the reader.
     */
    protected boolean readItem(int tag, BaseWarnings warnings) throws SQLException, UtilException {
        if (tag == DRDAConstants.ERROR) {
            int code = reader.readInt32();
            String state = reader.readString(null);
            throw error(reader.readString(null), state, code);
        }
        if (tag == DRDAConstants.DONE) {
            reader.readInt32();
            return true;
        }
        throw communicationError(new UtilException(1002));
    }

    protected SQLException error(String message, String state, int code) {
        return new SQLException(message, state, code);
    }

    protected SQLException communicationError(UtilException e) {
        return comm.exceptions.getException(e, COMMUNICATION_ERROR);
    }
}
