/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.db2.DB2ImplConnection;
import com.brabelia.util.UtilException;

import java.sql.SQLException;

/**
 * The login of a connection: it sends the user, password, database, security mechanism and the
 * client's identity and code pages, and sets on the communication what the server tells of itself.
 */
public class DRDALoginRequest extends DRDARequest {

    /** Whether the connection is to go through the server's transaction manager (XA). */
    public boolean useTXNMGR;
    /** Set when the server refused the security mechanism. */
    public boolean secMecNotSupported;

    private String securityMechanism;
    private String encryptionMethod;

    public DRDALoginRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer) {
        super(implConn, comm, reader, writer);
    }

    public void setSecurityMechanism(String securityMechanism, String encryptionMethod) {
        this.securityMechanism = securityMechanism;
        this.encryptionMethod = encryptionMethod;
    }

    public void submitRequest() throws SQLException {
        try {
            reader.empty();
            write();
            writer.send(DRDAConstants.LOGIN_MAGIC);
        } catch (UtilException e) {
            throw communicationError(e);
        }
    }

    protected void write() throws UtilException {
        writer.writeInt16(DRDAConstants.LOGIN);
        String[] values = {implConn.user, implConn.password, implConn.databaseName, securityMechanism, encryptionMethod,
            comm.ProductReleaseLevel, comm.ExternalName, Integer.toString(comm.clientSBCS), useTXNMGR ? "XA" : ""}; //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < values.length; i++) {
            writer.writeString(values[i] == null ? "" : values[i], null); //$NON-NLS-1$
        }
    }

    protected boolean readItem(int tag, BaseWarnings warnings) throws SQLException, UtilException {
        if (tag != DRDAConstants.SERVER) {
            return super.readItem(tag, warnings);
        }
        comm.ServerClassName = reader.readString(null);
        comm.ServerTypDefname = reader.readString(null);
        comm.ServerReleaseLevel = reader.readString(null);
        comm.SQLAMLevel = Math.min(comm.SQLAMLevel, reader.readInt16());
        comm.sbcs = reader.readInt32();
        comm.dbcs = reader.readInt32();
        comm.mbcs = reader.readInt32();
        // The release level is PPPvvrrm (SQL09050) or VvvRrrMm (V05R04M0).
        String level = comm.ServerReleaseLevel.replaceAll("\\D", ""); //$NON-NLS-1$ //$NON-NLS-2$
        comm.serverMajorVersion = Integer.parseInt(level.substring(0, 2));
        comm.serverMinorVersion = Integer.parseInt(level.substring(2, 4));
        comm.setServerSideTransliteration();
        return true;
    }

    protected SQLException error(String message, String state, int code) {
        secMecNotSupported = code == DRDAConstants.SECMEC_NOT_SUPPORTED;
        return super.error(message, state, code);
    }
}
