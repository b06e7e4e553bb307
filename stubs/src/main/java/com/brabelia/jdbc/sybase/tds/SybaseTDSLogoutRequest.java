/*
 * STAND-IN. Part of the stand-in Sybase TDS communication (see SybaseTDSCommunication): the end of
 * the session.
 */
package com.brabelia.jdbc.sybase.tds;

import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;

import java.sql.SQLException;

/**
 * LOGOUT: the token alone. The server ends the session (an open transaction is rolled back) and
 * answers DONE, which submitRequest waits for.
 */
public class SybaseTDSLogoutRequest extends SybaseTDSRequest {

    public SybaseTDSLogoutRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer) {
        super(comm, reader, writer);
    }

    public void submitRequest() throws SQLException {
        super.submitRequest();
        processReply(null);
    }

    protected void writeRequest() throws UtilException {
        writer.writeInt8(LOGOUT);
    }
}
