/*
 * STAND-IN. Part of the stand-in Sybase TDS communication (see SybaseTDSCommunication): the
 * setting of a session option.
 */
package com.brabelia.jdbc.sybase.tds;

import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;

import java.sql.SQLException;

/**
 * OPTIONCMD: TINYINT option number, TINYINT 1 (on) or 0 (off).
 */
public class SybaseTDSOptionCmdRequest extends SybaseTDSRequest {

    private byte option;
    private boolean on;

    public SybaseTDSOptionCmdRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer) {
        super(comm, reader, writer);
    }

    /**
     * Sets an option of the session on the server.
     */
    public void setOption(byte option, Boolean on, BaseWarnings warnings) throws SQLException {
        this.option = option;
        this.on = on.booleanValue();
        submitRequest();
        processReply(warnings);
    }

    protected void writeRequest() throws UtilException {
        writer.writeInt8(OPTIONCMD);
        writer.writeInt8(option);
        writer.writeInt8(on ? 1 : 0);
    }
}
