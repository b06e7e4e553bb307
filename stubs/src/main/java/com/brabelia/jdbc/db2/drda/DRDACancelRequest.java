/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants). The stand-in
 * server runs each request to its end, so there is nothing to interrupt.
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.jdbc.db2.DB2ImplConnection;

import java.sql.SQLException;

/**
 * The interruption of a running request, sent on a connection of its own.
 */
public class DRDACancelRequest extends DRDARequest {

    public DRDACancelRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer) {
        super(implConn, comm, reader, writer);
    }

    public void submitRequest() throws SQLException {
    }

    protected void write() {
    }
}
