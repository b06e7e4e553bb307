package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseConnection;
import com.brabelia.jdbc.base.BaseConnectionProperties;
import com.brabelia.jdbc.base.BaseDriverPropertyInfos;
import com.brabelia.jdbc.base.BaseEscapeTranslator;
import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * A DB2Connection is the java.sql.Connection of servers that speak DRDA: it lists the connection
 * properties with their defaults and makes the DB2ImplConnection that does the work.
 */
public class DB2Connection extends BaseConnection {

    /**
     * Set by createImplConnection. createImplDatabaseMetaData and createEscapeTranslator use it,
     * so they depend on that having run first.
     */
    DB2ImplConnection implConnection;
    public DB2ImplDatabaseMetaData databaseMetaData;
    /** The user the session runs as, and the user it logged in as. */
    public String currentUser;
    /**
     * Both start as the user property's value.
     */
    public String origUser;

    /**
     * Describes each connection property with a label, a default value and an optional list of
     * choices; an empty default means none.
     */
    protected void getImplPropertyInfo(BaseDriverPropertyInfos props) {
        // Each entry gives name, label, default, choices and a flag. User and password are the
        // only entries whose last argument is true.
        props.put("serverName", "Database Server Host Name", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("portNumber", "Database Server Port Number", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("databaseName", "Database Name", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Per its label, locationName is used only when databaseName is not given.
        props.put("locationName", "Location Name, used when no databaseName is given", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("user", "Login ID", "", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("password", "Login Password", "", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // securityMechanism and authenticationMethod offer the same five choices with the same
        // ClearText default.
        props.put("securityMechanism", "Security Mechanism", "ClearText", new String[] {"ClearText", "EncryptedPassword", "EncryptedUIDPassword", "Kerberos", "Client"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        props.put("authenticationMethod", "Authentication Method", "ClearText", new String[] {"ClearText", "EncryptedPassword", "EncryptedUIDPassword", "Kerberos", "Client"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        props.put("encryptionMethod", "Encryption Method", "noEncryption", new String[] {"noEncryption", "SSL", "requestDBEncryption"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        props.put("servicePrincipalName", "Kerberos Service Principal Name", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("alternateID", "Alternate ID, the default schema of the session", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("currentFunctionPath", "Current Function Path", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("collectionId", "Collection ID of the packages", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Unlike most entries, packageCollection and dynamicSections have non-empty defaults,
        // NULLID and 200.
        props.put("packageCollection", "Package Collection", "NULLID", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("packageOwner", "Package Owner", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("grantee", "Grantee of the packages", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("grantExecute", "Grant Execute on the packages", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("replacePackage", "Replace Package", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("dynamicSections", "Dynamic Sections", "200", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("defaultQualifier", "Default Qualifier", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("addToCreateTable", "Text added to each CREATE TABLE statement", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The boolean properties list only true and false as choices, with a default from these
        // two.
        props.put("withHoldCursors", "Hold Cursors over Commit", "true", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("batchPerformanceWorkaround", "Batch Performance Workaround", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("sendStreamAsBlob", "Send Binary Streams as BLOB", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("stripNewlines", "Strip Newlines", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("catalogIncludesSynonyms", "Catalog Includes Synonyms", "true", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("catalogSchema", "Catalog Schema", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("useCurrentSchema", "Use Current Schema in Catalog Calls", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("codePageOverride", "Code Page Override", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("charSetFor65535", "Character Set for CCSID 65535", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Only 0 and 1 are offered, with 0 as the default.
        props.put("resultsetMetaDataOptions", "Result Set Metadata Options", "0", new String[] {"0", "1"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("XMLDescribeType", "XML Describe Type", "BLOB", new String[] {"BLOB", "CLOB"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("queryBlockSize", "Query Block Size", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Per its label, the value is in KB, so 64 stands for 64 KB.
        props.put("socketBufferSize", "Socket Buffer Size in KB", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("TCPIPLevel", "TCP/IP Manager Level", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("ProtocolVersion", "SQLAM Protocol Level", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("enableCancelTimeout", "Enable Cancel Timeout", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("allowImplicitResultSetCloseForXA", "Allow Implicit Result Set Close for XA", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("AutoCommitResults", "Commit when a Result Set Closes in Auto-Commit Mode", "true", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("skipConnectionChecks", "Skip Connection Checks", "false", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        // The key and trust store passwords default to empty, which means none, like the other
        // empty defaults.
        props.put("keyStore", "Key Store", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("keyStorePassword", "Key Store Password", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("keyPassword", "Key Password", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("trustStore", "Trust Store", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        props.put("trustStorePassword", "Trust Store Password", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Unlike the other security flags, validateServerCertificate defaults to true.
        props.put("validateServerCertificate", "Validate Server Certificate", "true", new String[] {"true", "false"}, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        props.put("hostNameInCertificate", "Host Name in Certificate", "", null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    protected BaseImplConnection createImplConnection(BaseConnectionProperties connProps) throws SQLException {
        // The impl connection is made from this DB2Connection and kept for the metadata and the
        // escape translators.
        implConnection = new DB2ImplConnection(this);
        // origUser keeps the login user, and currentUser starts as the same value.
        origUser = connProps.get("user"); //$NON-NLS-1$
        currentUser = origUser;
        return implConnection;
    }

    public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties connProps) throws SQLException {
        // Made on the first call and cached. Later calls return the same object and ignore
        // connProps.
        if (databaseMetaData == null) {
            databaseMetaData = new DB2ImplDatabaseMetaData(implConnection);
        }
        return databaseMetaData;
    }

    public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
        // A new translator on each call; BaseStatement.execute asks for one for every statement it
        // runs.
        return new DB2EscapeTranslator(implConnection);
    }
}
