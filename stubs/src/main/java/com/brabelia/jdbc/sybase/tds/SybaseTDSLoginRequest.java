/*
 * STAND-IN. Part of the stand-in Sybase TDS communication (see SybaseTDSCommunication): the login.
 */
package com.brabelia.jdbc.sybase.tds;

import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;

/**
 * The login: a LOGIN packet holding the user, password, authentication method, character set
 * (each a SMALL length and text) and the INT packet size. The reply tells the server's version
 * (LOGINACK), its capabilities (CAPABILITY) and the user's database (ENVCHANGE).
 */
public class SybaseTDSLoginRequest extends SybaseTDSRequest {

    public int majorServerVersion;
    public int minorServerVersion;

    private String user;
    private String password;
    private String authenticationMethod;
    /** The capability masks the server sent, by type (1: requests, 2: responses). */
    private byte[][] capabilities = new byte[3][];

    public SybaseTDSLoginRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer,
        String user, String password, String authenticationMethod, String servicePrincipalName, BaseExceptions exceptions) {
        super(comm, reader, writer);
        this.user = user;
        this.password = password;
        this.authenticationMethod = authenticationMethod;
    }

    public void submitRequest() throws java.sql.SQLException {
        comm.setPacketType(SybaseTDSCommunication.LOGIN);
        try {
            writeString(user);
            writeString(password);
            writeString(authenticationMethod);
            writeString(SybaseTDSCommunication.LOGIN_CHARSET);
            writer.writeInt32(comm.packetSize);
            writer.flush();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08S01"); //$NON-NLS-1$
        }
    }

    /**
     * LOGINACK: TINYINT major and minor version of the server. CAPABILITY: TINYINT count of
     * masks; each a TINYINT type, TINYINT length and the mask, bit n in byte n / 8.
     */
    protected void readToken(int token) throws UtilException {
        if (token == LOGINACK) {
            majorServerVersion = reader.readInt8();
            minorServerVersion = reader.readInt8();
        } else if (token == CAPABILITY) {
            for (int i = reader.readInt8(); i > 0; i--) {
                int type = reader.readInt8();
                byte[] mask = new byte[reader.readInt8()];
                reader.readBytes(mask, 0, mask.length);
                capabilities[type] = mask;
            }
        } else {
            super.readToken(token);
        }
    }

    /**
     * Tells whether the server set a bit of its request (or else response) capabilities.
     */
    public boolean getCapabilitiesBit(int bit, boolean request) {
        byte[] mask = capabilities[request ? 1 : 2];
        return mask != null && bit / 8 < mask.length && (mask[bit / 8] & 1 << bit % 8) != 0;
    }

    /**
     * Returns the database the server put the session in.
     */
    public String getDatabase() {
        return comm.connection.implConnection.database;
    }
}
