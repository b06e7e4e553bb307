/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.db2.DB2ImplConnection;
import com.brabelia.util.UtilException;

import java.sql.SQLException;

/**
 * The end of a unit of work: a commit (1) or a rollback (2). The XA forms end the local
 * transaction of an XA connection the same way.
 */
public class DRDATransactionRequest extends DRDARequest {

    private int type = 1;

    public DRDATransactionRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer) {
        super(implConn, comm, reader, writer);
    }

    public void submitRequest(int type) throws SQLException {
        this.type = type;
        submitRequest();
    }

    public void commitXA() {
        type = 1;
    }

    public void rollBackXA() {
        type = 2;
    }

    protected void write() throws UtilException {
        writer.writeInt16(type == 1 ? DRDAConstants.COMMIT : DRDAConstants.ROLLBACK);
    }

    /**
     * Reads the reply, then ends the unit of work of the connection's statements.
     */
    public void processReply(BaseWarnings warnings) throws SQLException {
        super.processReply(warnings);
        implConn.endUnitOfWork(type);
    }
}
