package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseConnection;
import com.brabelia.jdbc.base.BaseConnectionProperties;
import com.brabelia.jdbc.base.BaseDriverPropertyInfos;
import com.brabelia.jdbc.base.BaseEscapeTranslator;
import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * A SybaseConnection is an implementation of the java.sql.Connection JDBC interface that connects
 * to servers that use the Sybase (TDS) network protocol. It holds what the login told of the
 * server: its version, capabilities, page size and default character set.
 */
public class SybaseConnection extends BaseConnection {

    /** The page size while it is not known. */
    static final int UNKNOWN_PAGE_SIZE = 255;

    public boolean supportsDateAndTimeTypes;
    public boolean supportsUniCharTypes;
    /** The server's default character set, read once at login. */
    public String serverDefaultCharSet;

    public SybaseImplConnection implConnection;
    SybaseImplDatabaseMetaData databaseMetaData;

    private int majorServerVersion;
    private int minorServerVersion;
    /**
     * The size stays UNKNOWN_PAGE_SIZE until setPageSize is called.
     */
    private int pageSize = UNKNOWN_PAGE_SIZE;

    /**
     * Describes each connection property with a label, a default value and its choices.
     */
    protected void getImplPropertyInfo(BaseDriverPropertyInfos props) {
        // Each entry is a name, a label, a default, the choices (null: any value) and whether the
        // property is required. Only user and password are required.
        props.put("serverName", "Database Server Host Name", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("portNumber", "Database Server Port Number", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("user", "Login ID", "", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("password", "Login Password", "", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("databaseName", "Database Name", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("authenticationMethod", "Authentication Method", "none", new String[] {"none", "kerberos"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("servicePrincipalName", "Service Principal Name", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("encryptionMethod", "Encryption Method", "noEncryption", new String[] {"noEncryption", "SSL"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("codePageOverride", "Code Page Override", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // 0 means the size the server gives; e.g. 8 asks for packets of 8 × 512 = 4096 bytes.
        props.put("packetSize", "Packet Size in 512-Byte Units (0: the Server's)", "0", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("replyBufferSize", "Reply Buffer Size", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The default cache is 2048 KB, that is 2 MB.
        props.put("longDataCacheSize", "Long Data Cache Size in KB", "2048", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("selectMethod", "Select Method", "direct", new String[] {"direct", "cursor"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("transactionMode", "Transaction Mode", "explicit", new String[] {"explicit", "implicit"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("enableCancelTimeout", "Enable Cancel Timeout", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("useAlternateMetaData", "Use Alternate Metadata", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("useAlternateProductInfo", "Use Alternate Product Info", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("errorBehavior", "Error Behavior", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    protected BaseImplConnection createImplConnection(BaseConnectionProperties connProps) {
        // The impl connection is kept in implConnection as well as returned.
        implConnection = new SybaseImplConnection(this);
        return implConnection;
    }

    /**
     * Makes the metadata of the opened impl connection; called at the end of its open.
     */
    void instantiateImplDatabaseMetaData(SybaseImplConnection implConn) {
        // createImplDatabaseMetaData and createEscapeTranslator use this object; until this is
        // called, databaseMetaData is null.
        databaseMetaData = new SybaseImplDatabaseMetaData(implConn);
    }

    public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties connProps) throws SQLException {
        return databaseMetaData;
    }

    public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
        return new SybaseEscapeTranslator(databaseMetaData);
    }

    /**
     * Returns the longDataCacheSize property in KB; -1 when it is not a number.
     */
    int getLongDataCacheSize() {
        // A value that parseInt rejects, including null or an empty string, gives -1.
        try {
            return Integer.parseInt(connectProps.get("longDataCacheSize")); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    void setServerVersion(int major, int minor) {
        majorServerVersion = major;
        minorServerVersion = minor;
    }

    /**
     * Returns the server's version as major.minor, e.g. 15.7.
     */
    double getServerVersion() {
        // E.g. 15 and 7 give "15.7", which is read as 15.7.
        return Double.parseDouble(majorServerVersion + "." + minorServerVersion); //$NON-NLS-1$
    }

    int getPageSize() {
        return pageSize;
    }

    void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
