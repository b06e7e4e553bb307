/*
 * Implements the DB2 side of a JDBC connection over a DRDA protocol layer. open() reads and
 * validates the connection properties, logs in (retrying once with a changed encryption method or
 * client SBCS), then sends any setup statements the properties ask for. State shared across
 * methods is the DRDACommunication object, one data writer shared by all statements, and the list
 * of statements created here, which commit and rollback work walks to free package sections and
 * mark cursors closed. Savepoints, client info registers, session user switching and identity
 * lookups run as short internal statements that follow the same create, setup, setSQL, execute,
 * getNextResultType, close sequence. open() must finish before the other methods, since it creates
 * comm.
 */
package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseClassUtility;
import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseImplStatement;
import com.brabelia.jdbc.base.BaseSQL;
import com.brabelia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.brabelia.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.brabelia.jdbc.db2.drda.DRDACancelRequest;
import com.brabelia.jdbc.db2.drda.DRDACommunication;
import com.brabelia.jdbc.db2.drda.DRDAConstants;
import com.brabelia.jdbc.db2.drda.DRDALoginRequest;
import com.brabelia.jdbc.db2.drda.DRDATransactionRequest;
import com.brabelia.util.UtilException;

import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Supplies the protected transaction, isolation, savepoint, client info and user-switching methods
 * of BaseImplConnection, using DRDA requests or SQL statements sent over this connection.
 */
public class DB2ImplConnection extends BaseImplConnection {
    private static String footprint = "$Revision:   3.89.1.5  $";

    // Protocol readers and writers
    public DRDAByteOrderedDataWriter dataWriter;
    /**
     * Made by comm in login(); statements get their own readers from comm.createReader() but all
     * share dataWriter.
     */
    public DRDAByteOrderedDataReader dataReader;

    // Physical connection to the server
    public DRDACommunication comm;

    // Is this UDB on Linux, Unix OR Windows.
    private boolean isUDBCompatible;

    // Keep a pointer back up to the DB2 Connection in case an impl object needs it.
    public DB2Connection db2Connection;

    /**
     * Set true in open(); on an XA connection, commitTransaction and rollbackTransaction send a
     * request only while this is true.
     */
    public boolean inLocalTransaction;

    // Is this an XA connection
    public boolean isXAImplConn;

    /**
     * Built by setUpCancelRequest over its own DRDACommunication to cancelHost and cancelPort,
     * separate from comm; close() closes its reader and writer.
     */
    DRDACancelRequest cancelRequest;
    public byte[] cancelToken;
    /**
     * Holds every DB2ImplStatement made by createImplStatement, newest first, including the
     * internal ones; endUnitOfWork walks it on commit and rollback.
     */
    LinkedList implStatements;

    /**
     * Copied from host and port when the properties are read, so the cancel connection goes to the
     * same server as the main one.
     */
    public String cancelHost;
    public String cancelPort;

    // Connection Properties
    public String databaseName;
    public String addToCreateTable;
    public String collectionId;
    public String packageCollection;
    public String dynSectionsString;
    /**
     * Holds a java.sql.Connection isolation constant; open() starts it at
     * TRANSACTION_READ_COMMITTED and only setTransactionIsolation changes it here.
     */
    public int transactionIsolationLevel;
    public String grantee;
    public String grantExecute;
    public String replacePackage;
    public String packageOwner;
    public String defaultQualifier;
    public String user;
    public String password;
    public String host;
    public String port;
    /**
     * Raw withholdcursors string; Boolean parsing turns null or anything other than "true" (any
     * case) into false, both for holdCursorsOverCommit and for each statement's holdability.
     */
    public String holdCursor;
    public String stripNewlines;
    public String alternateID;
    public boolean holdCursorsOverCommit;
    public boolean catalogIncludesSynonyms;
    public String codePageOverride;
    public boolean batchPerformanceWorkaround;
    public String securityMechanism;
    public String authenticationMethod;
    public String charSetFor65535;
    public String catalogSchema;
    public boolean useCurrentSchema;
    /**
     * Starts true; open() clears it for the listed server types, after which the setClient*
     * methods only truncate and return their argument.
     */
    private boolean sendClientInfo = true;
    public boolean allowImplicitResultSetCloseForXA;
    public int resultSetMetaDataOptions = 0;
    public boolean enableCancelTimeout;
    public boolean autoCommitResults = true;
    public String servicePrincipalName;
    public boolean isKerberosConnection;
    public boolean skipConnectionChecks;
    public String encryptionMethod;
    /**
     * Held in the range 32767..2097152 by readAndProcessConnectionProperties.
     */
    public int queryBlockSize;
    public String xmlDescribeTypeStr;
    /**
     * Either Types.CLOB or Types.BLOB, chosen from xmlDescribeTypeStr.
     */
    public int xmlDescribeType;
    public String keyPassword;
    public String keyStore;
    public String keyStorePassword;
    public String trustStore;
    public String trustStorePassword;
    public boolean validateServerCertificate = true;
    public String hostNameInCertificate;

    /**
     * Sent as SET PATH during open() when non-empty; a failure there becomes a warning instead of
     * an error.
     */
    public String currentFunctionPath;

    // This instance variable keeps track of whether or not we are in an
    // automatically committed transaction mode.
    public boolean inAutoCommit;

    // Transaction and Login requests for class use.
    protected DRDATransactionRequest transactionRequest;
    /**
     * The request from the latest login attempt; open() reads its secMecNotSupported flag to
     * choose a retry and later hands it to the package manager.
     */
    public DRDALoginRequest loginRequest;

    /**
     Creates a new DB2ImplConnection.
     @param conn	Enclosing DB2Connection holding this implConn.
     */
    public DB2ImplConnection(DB2Connection conn) {
        // DB2 defaults
        quotingChar = '\'';
        // Enclosing DB2Connection
        db2Connection = conn;

        // Handles to DB2Implobjects that need to be stored.
        implStatements = new LinkedList();
    }

    /**
     * Return the socket we use to communicate with the server. This socket is
     * used to set query timeouts.
     */
    public Socket getQueryTimeoutSocket() {

        // comm is null until open() has run login().
        return comm.socket;

    }

    /**
     Opens a DB2ImplConnection.
     Establishes a physical connection with the server.
     @throws SQLException	Thrown if there is some communication error with the server.
     */
    public void open() throws SQLException {
        // Initially in Autocommit
        inAutoCommit = true;
        // Defaults are set before the properties are read. The isolation level is tracked only
        // locally; nothing is sent to the server for it.
        transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;

        inLocalTransaction = true;
        // Keeps a public copy of the inherited XA flag; the methods of this class test
        // isXAConnection itself. Properties must be read next, because login() uses host, port,
        // securityMechanism and encryptionMethod.
        isXAImplConn = isXAConnection;

        // Read and process connection properties
        readAndProcessConnectionProperties();

        // Login to the server.
        try {
            // -1 keeps the client SBCS chosen by the communication object.
            login(-1);
        } catch (SQLException s) {
            // loginRequest here belongs to the failed attempt. Each branch retries at most once,
            // and an exception from the retry propagates unhandled; after the encryption fallback,
            // encryptionMethod stays noEncryption for the rest of the connection.
            if (loginRequest != null && loginRequest.secMecNotSupported == true &&
                encryptionMethod.equalsIgnoreCase("requestDBEncryption")) {
                // The server doesn't support the security mechanisms required for
                // requestDBEncryption. Switch to noEncryption and try to reconnect.
                encryptionMethod = "noEncryption";
                loginRequest.setSecurityMechanism(securityMechanism, encryptionMethod);

                // login() builds a fresh DRDACommunication, readers, writer and requests, so only
                // the changed encryptionMethod carries over from the failed attempt.
                login(-1);

            } else {
                // If the error message contains 0x119c, retry with client SBCS 1208;
                // otherwise rethrow the login exception.
                if (s.getMessage().indexOf("0x119c") != -1) {
                    // 1208 replaces the SBCS that comm would otherwise pick; a second failure goes
                    // to the caller.
                    login(1208);
                } else {
                    throw s;
                }
            }
        }
        // Request server info.
        comm.setServerInfo();

        // An XA connection requires a server that supports XA.
        if (isXAConnection) {
            // Checked once the login has succeeded and setServerInfo has run; login() covers the
            // XA case when the login itself fails.
            if (comm.supportsXA == false) {
                throw comm.exceptions.getException(7094);
            }
        }

        // Fix the SQLAM levels for server dependent datatypes.
        comm.fixSQLAMLevels();

        // Do some other client initialization
        comm.packageManager.initialize(loginRequest);

        // If user specified ALTERNATEID, then set it up for work.
        if (alternateID != null) {
            // Server OS 3 takes the alternate ID as SET CURRENT SQLID, any other as SET CURRENT
            // SCHEMA. In both, the ID is upper-cased and single quotes are doubled, so o'neil is
            // sent as 'O''NEIL'. Errors here propagate and fail open().
            if (comm.serverOS == 3) {
                String altIDstmt = new String("SET CURRENT SQLID = " + "'" + alternateID.toUpperCase().replace("'", "''") + "'");
                // Like every internal statement, this one is added to implStatements by
                // createImplStatement and is closed as soon as its result has been read.
                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.setSQL(new BaseSQL(altIDstmt, 0, quotingChar, intoIsOptional, new DB2EscapeTranslator(this), exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                implStmt.close();
            }
            else {
                String altIDstmt = new String("SET CURRENT SCHEMA = " + "'" + alternateID.toUpperCase().replace("'", "''") + "'");
                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.setSQL(new BaseSQL(altIDstmt, 0, quotingChar, intoIsOptional, new DB2EscapeTranslator(this), exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                implStmt.close();
            }
        }
        //  If the user has set their current function path, set it now for future calls
        if (currentFunctionPath != null && !currentFunctionPath.equals("")) {
            try {
                // The path text is concatenated without quoting or escaping, so the property must
                // already be valid SET PATH syntax.
                String functionPathStmt = new String("SET PATH = " + currentFunctionPath);
                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.setSQL(new BaseSQL(functionPathStmt, 0, quotingChar, intoIsOptional, new DB2EscapeTranslator(this), exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                implStmt.close();
            }
            catch (SQLException s) {
                // In the case that there is an invalid current function path, we just show a warning.
                warnings.addExceptionAsWarning(s);
            }
        }
        // Client info special registers are not sent to these server types.
        if (comm.serverType == 5
            || comm.serverType == 2
            || comm.serverType == 3
            || comm.serverType == 1
            || comm.serverType == 8) {
            // With this false, setClientApplicationName, setClientHostName, setClientUser and
            // setClientAccountingInfo send nothing.
            this.sendClientInfo = false;
        }
    }

    // called by open
    private void login(int clientSBCS) throws SQLException {
        // Setup the comm object
        comm = new DRDACommunication(this, host, port, exceptions);

        // Setup our readers and writers for doing work
        if (clientSBCS != -1) {
            // -1 leaves comm's own SBCS choice in place; open() passes 1208 only on its retry.
            comm.clientSBCS = clientSBCS;
        }

        // This call sets up the client side transliterator
        comm.setClientSideTransliteration();
        // The default transliterator exists only after setClientSideTransliteration, so that call
        // has to come before the writer is built.
        dataWriter = new DRDAByteOrderedDataWriter(comm, comm.defaultCCSIDTransliterator);
        dataWriter.setToBigEndian();

        // The DRDACommunication class manufactures the reader to ensure that the
        // comm is in synch with the dataReader.
        dataReader = comm.createReader();

        // Initialize the big endian reader.
        dataReader.interpretAsBigEndian = true;

        // Transaction and login request requires these readers and writers
        transactionRequest = new DRDATransactionRequest(this, comm, dataReader, dataWriter);

        // Login is always big endian !
        loginRequest = new DRDALoginRequest(this, comm, dataReader, dataWriter);
        // Uses the current encryptionMethod, which open() may have switched to noEncryption before
        // this attempt.
        loginRequest.setSecurityMechanism(securityMechanism, encryptionMethod);

        if (isXAConnection) {
            loginRequest.useTXNMGR = true;
        }
        try {
            loginRequest.submitRequest();
            loginRequest.processReply(warnings);
        } catch (SQLException s) {
            try {
                // For an XA connection to a server without XA support, report the
                // XA error only for the listed server release levels.
                if (isXAConnection) {
                    if (comm.supportsXA == false) {
                        // Example: an XA login to a server with supportsXA false and SQLAMLevel 6
                        // throws 7094; with level 7 and a release level starting SQL07, also 7094;
                        // with level 7 and a null or unlisted release level, the original login
                        // error is thrown.
                        if (comm.SQLAMLevel >= 7)
                        {
                            if ((comm.ServerReleaseLevel == null) || !(comm.ServerReleaseLevel.startsWith("SQL07")
                                                                       || comm.ServerReleaseLevel.startsWith("DSN07")
                                                                       || comm.ServerReleaseLevel.startsWith("V05R01")
                                                                       || comm.ServerReleaseLevel.startsWith("V05R02")
                                                                       || comm.ServerReleaseLevel.startsWith("V05R03"))) {
                                throw s;
                            }
                        }

                        throw comm.exceptions.getException(7094);
                    }
                }
                // else...vanilla login error here
                throw s;
            } catch (NullPointerException n) {
                // Fall back to the original login error.
                throw s;
            }
        }

    }

    // Read and process connection properties.
    // Validate and do some additional processing.
    private void readAndProcessConnectionProperties() throws SQLException {
        // Read the connection properties.
        collectionId = connectProps.get("collectionId");
        // Each get returns the raw property string. Later steps dereference packageCollection,
        // securityMechanism, authenticationMethod and XMLDescribeType without null checks, and
        // parse resultsetMetaDataOptions, so those properties must be present for this method to
        // succeed.
        packageCollection = connectProps.get("packageCollection");
        databaseName = connectProps.get("databaseName");
        addToCreateTable = connectProps.get("addtoCreateTable");
        dynSectionsString = connectProps.get("dynamicSections");
        grantee = connectProps.get("grantee");
        grantExecute = connectProps.get("grantExecute");
        replacePackage = connectProps.get("replacePackage");
        packageOwner = connectProps.get("packageOwner");
        defaultQualifier = connectProps.get("defaultQualifier");
        user = connectProps.get("user");
        password = connectProps.get("password");
        host = connectProps.get("serverName");
        port = connectProps.get("portNumber");
        cancelHost = host;
        cancelPort = port;
        holdCursor = connectProps.get("withholdcursors");
        stripNewlines = connectProps.get("stripNewlines");
        alternateID = connectProps.get("alternateID");
        securityMechanism = connectProps.get("securityMechanism");
        encryptionMethod = connectProps.get("encryptionMethod");
        authenticationMethod = connectProps.get("authenticationMethod");
        charSetFor65535 = connectProps.get("charSetFor65535");

        // The Boolean(String) constructor yields true only for "true" in any case; null or any
        // other text yields false.
        catalogIncludesSynonyms = new Boolean(connectProps.get("catalogIncludesSynonyms")).booleanValue();

        codePageOverride = connectProps.get("codePageOverride");
        catalogSchema = connectProps.get("catalogSchema");
        useCurrentSchema = new Boolean(connectProps.get("useCurrentSchema")).booleanValue();
        enableCancelTimeout = (new Boolean(connectProps.get("enableCancelTimeout"))).booleanValue();
        allowImplicitResultSetCloseForXA = new Boolean(connectProps.get("allowImplicitResultSetCloseForXA")).booleanValue();
        servicePrincipalName = connectProps.get("servicePrincipalName");
        // parseInt throws NumberFormatException for a missing or non-numeric value.
        resultSetMetaDataOptions = Integer.parseInt(connectProps.get("resultsetMetaDataOptions"));
        keyStore = connectProps.get("keyStore");
        keyStorePassword = connectProps.get("keyStorePassword");
        keyPassword = connectProps.get("keyPassword");
        trustStore = connectProps.get("trustStore");
        trustStorePassword = connectProps.get("trustStorePassword");
        validateServerCertificate = (new Boolean(connectProps.get("validateServerCertificate"))).booleanValue();
        hostNameInCertificate = connectProps.get("hostNameInCertificate");
        currentFunctionPath = connectProps.get("currentFunctionPath");

        xmlDescribeTypeStr = connectProps.get("XMLDescribeType");
        // Any value other than CLOB, in any case, selects BLOB; for example "xml" gives
        // Types.BLOB.
        if (xmlDescribeTypeStr.equalsIgnoreCase("CLOB"))
            xmlDescribeType = Types.CLOB;
        else
            xmlDescribeType = Types.BLOB;

        //queryBlockSize properties
        String queryBlockSizeStr = connectProps.get("queryBlockSize");
        // Example: "1000" is raised to 32767, "5000000" is lowered to 2097152, "65536" is kept,
        // and a missing property gives 2097152. A non-numeric value throws NumberFormatException.
        if (queryBlockSizeStr != null) {
            queryBlockSize = Integer.parseInt(queryBlockSizeStr);

            // Clamp the size to the range 32767..2097152.
            if (queryBlockSize < 32767) {
                queryBlockSize = 32767;
            } else if (queryBlockSize > 2097152) {
                queryBlockSize = 2097152;
            }
        } else {
            queryBlockSize = 2097152;
        }

        // Unlike the flags above, these two keep their field defaults (false and true) when the
        // property is absent.
        String booleanVal = connectProps.get("skipConnectionChecks");
        if (booleanVal != null) {
            skipConnectionChecks = new Boolean(booleanVal).booleanValue();
        }

        booleanVal = connectProps.get("AutoCommitResults");
        if (booleanVal != null) {
            autoCommitResults = new Boolean(booleanVal).booleanValue();
        }
        // The default is just the packageCollection.
        if (collectionId == null) {
            // Example: no collectionId with packageCollection "pkg" gives "PKG".
            collectionId = packageCollection.toUpperCase();
        }
        // packageCollection is the default and a real collection id was given:
        // collectionId takes precedence over packageCollection.
        else if (packageCollection.equalsIgnoreCase(DRDAConstants.DEFAULT_COLLECTION_ID_PROP)
                 && collectionId != null && collectionId.equalsIgnoreCase(DRDAConstants.DEFAULT_COLLECTION_ID_PROP) == false) {
            // Example: packageCollection equal to DEFAULT_COLLECTION_ID_PROP and collectionId
            // "mycoll" gives "MYCOLL".
            collectionId = collectionId.toUpperCase();
        }
        // Otherwise use the packageCollection, upper cased.
        else {
            // Reached when packageCollection differs from the default or collectionId equals it;
            // for example collectionId "a" with packageCollection "pkg" gives "PKG".
            collectionId = packageCollection.toUpperCase();
        }

        // Without this option batchPerformanceWorkaround is forced off and holdCursorsOverCommit
        // on, whatever the properties say.
        if (BaseClassUtility.exposeCtsIncompatibleOptions()) {
            String batchWorkaround = connectProps.get("batchPerformanceWorkaround");
            batchPerformanceWorkaround = new Boolean(batchWorkaround).booleanValue();
            holdCursorsOverCommit = new Boolean(holdCursor).booleanValue();

        } else {
            batchPerformanceWorkaround = false;
            holdCursorsOverCommit = true;
        }

        if (addToCreateTable != null) {
            addToCreateTable = addToCreateTable.toUpperCase();
        }
        // Handle security mechanism property
        if (!securityMechanism.equalsIgnoreCase(authenticationMethod)) {
            // Merges the two properties. Example: securityMechanism "ClearText" with
            // authenticationMethod "kerberos" becomes "kerberos"; "kerberos" with "ClearText"
            // stays "kerberos"; "kerberos" with "client" throws 7116; equal values, in any case,
            // pass unchanged.
            if (securityMechanism.equalsIgnoreCase("ClearText")) {
                securityMechanism = authenticationMethod;
            } else if (!authenticationMethod.equalsIgnoreCase("ClearText")) {
                throw exceptions.getException(7116);
            }
        }
        // Computed after the merge above, so a kerberos authenticationMethod with a ClearText
        // securityMechanism also counts as Kerberos.
        isKerberosConnection = securityMechanism.equalsIgnoreCase("kerberos");
        // Check if the property values are valid.
        if (user == null || user.length() == 0) {
            // Only the kerberos and client mechanisms may leave user and password null or empty;
            // any other mechanism needs both.
            if (isKerberosConnection == false && securityMechanism.equalsIgnoreCase("client") == false) {
                throw exceptions.getException(7091);
            }
        }

        if (password == null || password.length() == 0) {
            if (isKerberosConnection == false && securityMechanism.equalsIgnoreCase("client") == false) {
                throw exceptions.getException(7092);
            }
        }

        // databaseName takes precedence over locationName; either is upper-cased, and with neither
        // present the method throws 7083.
        if (databaseName != null) {
            // always upper case the database name
            databaseName = databaseName.toUpperCase();
        } else {
            databaseName = connectProps.get("locationName");
            if (databaseName != null) {
                databaseName = databaseName.toUpperCase();
            }
            if (databaseName == null) {
                throw exceptions.getException(7083);
            }
        }
    }

    // Create the cancel request.
    public void setUpCancelRequest() throws SQLException {
        // Create our own readers and writers for cancels
        DRDACommunication cancelComm = new DRDACommunication(this, cancelHost, cancelPort, this.exceptions);
        // Builds the cancel channel the same way login() builds the main one, but on a separate
        // DRDACommunication, so cancel traffic never shares comm.
        cancelComm.setClientSideTransliteration();
        DRDAByteOrderedDataWriter cancelWriter = new DRDAByteOrderedDataWriter(cancelComm, cancelComm.defaultCCSIDTransliterator);

        // endianess does not matter here, but to be consistent with login, do it
        cancelWriter.setToBigEndian();

        DRDAByteOrderedDataReader cancelReader = cancelComm.createReader();

        // Interpret all server replies as big endian.
        cancelReader.interpretAsBigEndian = true;

        cancelRequest = new DRDACancelRequest(this, cancelComm, cancelReader, cancelWriter);

        // If enableCancelTimeout is set, the cancel socket uses the same
        // timeout as the main connection socket.
        if (enableCancelTimeout) {
            try {
                // Copies the main socket's SO_TIMEOUT, so comm must already be open; a
                // SocketException is rethrown as an SQLException.
                cancelComm.getSocket().setSoTimeout(comm.getSocket().getSoTimeout());
            } catch (SocketException s) {
                throw exceptions.getException(s);
            }
        }
    }

    protected void startManualTransactionMode() throws SQLException {
        // Only the local flag changes; nothing goes to the server here.
        inAutoCommit = false;
    }

    protected void stopManualTransactionMode() throws SQLException {
        // Commits before autocommit is restored, so work done in manual mode does not stay
        // pending.
        commitTransaction();
        inAutoCommit = true;
    }

    /**
     * Sends code 1, where rollbackTransaction sends 2. On the beta XA path commitXA is called
     * before the no-argument submitRequest instead. An XA connection outside a local transaction
     * sends nothing, yet updatePackageSections still runs in every case.
     */
    protected void commitTransaction() throws SQLException {
        // XA connections commit only while in a local transaction.
        if (isXAConnection && inLocalTransaction) {
            if (comm.useBetaXAImplementation) {
                transactionRequest.commitXA();
                transactionRequest.submitRequest();
                transactionRequest.processReply(warnings);
            } else {
                transactionRequest.submitRequest(1);
                transactionRequest.processReply(warnings);
            }
        } else if (!isXAConnection) {
            transactionRequest.submitRequest(1);
            transactionRequest.processReply(warnings);
        }
        comm.packageManager.updatePackageSections();
    }

    /**
     * Mirrors commitTransaction with code 2 and rollBackXA; updatePackageSections runs even when
     * no request was sent.
     */
    protected void rollbackTransaction() throws SQLException {
        // XA connections roll back only while in a local transaction.
        if (isXAConnection && inLocalTransaction) {
            if (comm.useBetaXAImplementation) {
                transactionRequest.rollBackXA();
                transactionRequest.submitRequest();
                transactionRequest.processReply(warnings);
            } else {
                transactionRequest.submitRequest(2);
                transactionRequest.processReply(warnings);
            }
        } else if (!isXAConnection) {
            transactionRequest.submitRequest(2);
            transactionRequest.processReply(warnings);
        }
        comm.packageManager.updatePackageSections();
    }

    // Perform some cursor related actions on behalf of the commit/rollback.
    public void endUnitOfWork(int commitRollback) throws SQLException {
        // Only the value 2 is tested below, matching the code rollbackTransaction sends. The loop
        // visits statements newest first, since createImplStatement adds them at the front.
        if (implStatements != null) {
            int size = implStatements.size();
            for (int i = 0; i < size; i++) {
                DB2ImplStatement stmt = (DB2ImplStatement)implStatements.get(i);

                // Statements that are not cursor selects, stored procedures or
                // parameterized free their section number here.
                if (stmt.isCursorSelect == false && stmt.isStoredProc == false && stmt.isParameterSetsEmpty() == true) {
                    // Only statements that are not cursor selects, not stored procedures and have
                    // no parameter sets give their section back here; zeroing sectionNumber keeps
                    // the token from pointing at a section it no longer owns.
                    comm.packageManager.freeThisSectionNumber(stmt.packageConsistencyToken);
                    if (stmt.packageConsistencyToken != null) {
                        stmt.packageConsistencyToken.sectionNumber = 0;
                    }
                }

                if (stmt.request != null) {
                    // We have a cursor and it is NOT withHold, lets close it.
                    if (stmt.request.isCursorHeldOpen == false) {
                        // isCursorHeldOpen is false in this branch, so these assignments mark the
                        // cursor closed with no more data to fetch.
                        stmt.request.isCursorOpen = stmt.request.isCursorHeldOpen;
                        stmt.request.moreData = stmt.request.isCursorHeldOpen;

                        // A single result set takes precedence; otherwise the first numResultSets
                        // entries of resultSetArray are updated, so the array must hold at least
                        // that many.
                        if (stmt.resultSet != null) {
                            stmt.resultSet.request.isCursorOpen = stmt.resultSet.request.isCursorHeldOpen;
                            stmt.resultSet.request.moreData = stmt.resultSet.request.isCursorHeldOpen;

                        } else if (stmt.resultSetArray != null) {
                            for (int j = 0; j < stmt.request.numResultSets; j++) {
                                stmt.resultSetArray[j].request.isCursorOpen = stmt.resultSetArray[j].request.isCursorHeldOpen;
                                stmt.resultSetArray[j].request.moreData = stmt.resultSetArray[j].request.isCursorHeldOpen;
                            }
                        }
                    }
                }
                // On rollback for server type 5, close all cursors.
                if (comm.serverType == 5
                    && commitRollback == 2 && stmt.request != null) {
                    // For server type 5 this also closes held cursors, which the block above left
                    // open.
                    stmt.request.isCursorOpen = false;
                    stmt.request.moreData = false;

                    if (stmt.resultSet != null) {
                        stmt.resultSet.request.isCursorOpen = false;
                        stmt.resultSet.request.moreData = false;

                    } else if (stmt.resultSetArray != null) {
                        for (int j = 0; j < stmt.request.numResultSets; j++) {
                            stmt.resultSetArray[j].request.isCursorOpen = false;
                            stmt.resultSetArray[j].request.moreData = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each statement gets its own big-endian reader but writes through the shared dataWriter.
     * Holdability comes from the raw holdCursor string, so an absent property means not holdable.
     */
    protected BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Create implStatement
        DB2ImplStatement implStatement = new DB2ImplStatement(this, resultSetType, resultSetConcurrency, exceptions);

        // Handle CursorHoldability flag.
        implStatement.setCursorHoldability(Boolean.valueOf(holdCursor));
        implStatement.setAddToCreateTable(addToCreateTable);

        // Create a reader for this implStatement
        DRDAByteOrderedDataReader reader = comm.createReader();

        // Make sure this reader always works big end.
        reader.interpretAsBigEndian = true;

        // Set the reader and writer for the implstatemnet
        implStatement.setReader(reader);
        implStatement.setWriter(dataWriter);

        // Add the implStatement to the list of statements
        implStatements.addFirst(implStatement);

        return implStatement;
    }

    /**
     * Returns the locally stored level; no server query is made.
     */
    protected int getTransactionIsolation() throws SQLException {
        return transactionIsolationLevel;
    }

    /**
     * TRANSACTION_NONE is accepted only when serverOS is 8; the four standard levels are always
     * accepted and any other value throws 7072 with the level as text. Only the field is updated.
     */
    protected void setTransactionIsolation(int level) throws SQLException {
        switch (level) {
            case Connection.TRANSACTION_NONE:
                if (comm.serverOS == 8) {
                    transactionIsolationLevel = level;
                    break;
                } else {
                    String[] isolationStr = {new String(Integer.toString(level))};
                    throw exceptions.getException(7072, isolationStr);
                }
            case Connection.TRANSACTION_READ_UNCOMMITTED:
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
            case Connection.TRANSACTION_SERIALIZABLE:
                transactionIsolationLevel = level;
                break;
            default:
                String[] isolationStr = {new String(Integer.toString(level))};
                throw exceptions.getException(7072, isolationStr);
        }

    }

    // Called by connection impl on close.
    public void close() throws SQLException {
        // Readers and writers are closed before the socket; a UtilException from any of them is
        // rethrown as an SQLException, and the finally still closes comm. comm must exist, so
        // open() must have run.
        try {
            // Close the readers and writers of data
            if (dataReader != null) {
                dataReader.close();
            }
            if (dataWriter != null) {
                dataWriter.close();
            }

            // Also close any for cancel and login
            if (cancelRequest != null) {
                if (cancelRequest.reader != null) {
                    cancelRequest.reader.close();
                }
                if (cancelRequest.writer != null) {
                    cancelRequest.writer.close();
                }
            }
            if (loginRequest != null) {
                if (loginRequest.reader != null) {
                    loginRequest.reader.close();
                }
                if (loginRequest.writer != null) {
                    loginRequest.writer.close();
                }
            }
        } catch (UtilException u) {
            throw exceptions.getException(u);
        } finally {
            // To cleanup the socket
            comm.close();
        }
    }

    /**
     * Commits any open transaction first, then resets the transliterator pool on comm.
     */
    public void reset() throws SQLException {
        // commit the last transaction
        commitTransaction();
        //reset the transliterator pool
        comm.transliteratorPool.reset();
    }

    // Is this UDB
    public boolean isUDBCompatible() {
        // False until setIsUDBCompatible is called; this class never sets it itself.
        return isUDBCompatible;
    }

    // Mark this UDB
    public void setIsUDBCompatible() {
        isUDBCompatible = true;
    }

    // Clear UDB Marking.
    public void unsetIsUDBCompatible() {
        isUDBCompatible = false;
    }

    // Make a server call for SAVEPOINTS
    protected void setSavepoint(String savePointName) throws SQLException {
        // Runs as an internal statement like the others. savePointName is concatenated without
        // quoting, so it must already be a valid SQL identifier. ON ROLLBACK RETAIN CURSORS keeps
        // open cursors open when rolling back to this savepoint.
        String sp = new String("SAVEPOINT " + savePointName + " ON ROLLBACK RETAIN CURSORS");
        DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
        implStmt.setup(this, warnings);
        implStmt.setSQL(new BaseSQL(sp, 0, quotingChar, intoIsOptional, null, exceptions));
        implStmt.execute();
        implStmt.getNextResultType();
        implStmt.close();
    }

    protected void implicitReleaseSavepoint(String savePointName) throws SQLException {
        // Only server type 9 gets an explicit RELEASE SAVEPOINT; for other servers this method
        // does nothing.
        if (comm.serverType == 9) {
            // Make a server call for implicit RELEASE SAVEPOINT
            String sp = new String("RELEASE SAVEPOINT " + savePointName);
            DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
            implStmt.setup(this, warnings);
            implStmt.setSQL(new BaseSQL(sp, 0, quotingChar, intoIsOptional, null, exceptions));
            implStmt.execute();
            implStmt.getNextResultType();
            implStmt.close();
        }
    }

    protected void releaseSavepoint(String savePointName) throws SQLException {
        // Unlike implicitReleaseSavepoint, this releases the savepoint on every server type.
        String sp = new String("RELEASE SAVEPOINT " + savePointName);
        DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
        implStmt.setup(this, warnings);
        implStmt.setSQL(new BaseSQL(sp, 0, quotingChar, intoIsOptional, null, exceptions));
        implStmt.execute();
        implStmt.getNextResultType();
        implStmt.close();
    }

    // Make a server call for ROLLBACK TO SAVEPOINT
    protected void rollbackTransaction(String savePointName) throws SQLException {
        // Rolls back to the named savepoint through SQL, not through the DRDA transaction request
        // that rollbackTransaction() uses.
        String rb = new String("ROLLBACK TO SAVEPOINT " + savePointName);
        DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
        implStmt.setup(this, warnings);
        implStmt.setSQL(new BaseSQL(rb, 0, quotingChar, intoIsOptional, null, exceptions));
        implStmt.execute();
        implStmt.getNextResultType();
        implStmt.close();
    }

    // The current catalog is really the database name in DB2.
    public String getCatalog() throws SQLException {
        // After open(), databaseName is non-null and already upper case.
        return databaseName.toUpperCase();
    }

    // Cancel support depends on the server.
    public boolean supportsCancel() {
        // Reflects what comm recorded about the server; cancel itself goes through
        // setUpCancelRequest.
        return comm.supportsCancel;
    }

    public boolean supportsSelectStarCommaColumn() {
        return false;
    }

    public int getEmptyRowInsertSyntax() {
        return 4;
    }

    public boolean supportsQueryTimeout() {
        return false;
    }

    // Have to fakeout autoincrement columns.
    protected void fixupAutoIncrement(BaseColumn c) throws SQLException {
        // Starts empty, so a column with no catalog row, or no table name, stays not
        // auto-increment. Columns are skipped when serverOS is 8.
        String isIdentity = "";

        // If the table is null then its a computed column.
        if (c.tableName != null && comm.serverOS != 8) {
            // Server OS 3 reports identity columns in DEFAULT and also accepts Y; other servers
            // use GENERATED with A or D only. Table and column names are upper-cased with quotes
            // doubled.
            if (comm.serverOS == 3) {
                String stmt = new StringBuffer("SELECT DEFAULT FROM SYSIBM.SYSCOLUMNS WHERE TBNAME=").append("'").
                append(c.tableName.toUpperCase().replace("'", "''")).append("'").append("AND NAME=").append("'").append(c.name.toUpperCase().replace("'", "''")).
                append("'").toString();

                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                // This setup uses the connection warnings to get propagated.
                implStmt.setup(this, warnings);
                implStmt.setSQL(new BaseSQL(stmt, 0, quotingChar, intoIsOptional, new DB2EscapeTranslator(this), exceptions));
                // Closing the statement also closes its result set, should the query fail.
                try {
                    implStmt.execute();
                    implStmt.getNextResultType();

                    BaseImplResultSet implResultSet = implStmt.getNextResultSet();

                    implResultSet.setImplStatement(implStmt);
                    implResultSet.setWarnings(warnings);

                    // Only the first row is read; if there is none, isIdentity keeps its empty
                    // value.
                    if (implResultSet.fetchAtPosition(0)) {
                        isIdentity = implResultSet.getData(1, 1).getString(-1, exceptions);
                    }
                    implResultSet.close();
                } finally {
                    // The finally closes the statement even when execute or fetch throws, in which
                    // case the result set is not closed explicitly.
                    implStmt.close();
                }
                // Identity columns can be a uppercase A, D or Y
                if (isIdentity.equalsIgnoreCase("A") || isIdentity.equalsIgnoreCase("D") || isIdentity.equalsIgnoreCase("Y")) {
                    c.isAutoIncrement = true;
                }
            } else {
                String stmt = new StringBuffer("SELECT GENERATED FROM SYSIBM.SYSCOLUMNS WHERE TBNAME=").append("'").
                append(c.tableName.toUpperCase().replace("'", "''")).append("'").append("AND NAME=").append("'").append(c.name.toUpperCase().replace("'", "''")).
                append("'").toString();

                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                // This setup uses the connection warnings to get propagated.
                implStmt.setup(this, warnings);
                implStmt.setSQL(new BaseSQL(stmt, 0, quotingChar, intoIsOptional, new DB2EscapeTranslator(this), exceptions));
                try {
                    implStmt.execute();
                    implStmt.getNextResultType();

                    BaseImplResultSet implResultSet = implStmt.getNextResultSet();

                    implResultSet.setImplStatement(implStmt);
                    implResultSet.setWarnings(warnings);
                    if (implResultSet.fetchAtPosition(0)) {
                        isIdentity = implResultSet.getData(1, 1).getString(-1, exceptions);
                    }
                    implResultSet.close();
                } finally {
                    implStmt.close();
                }
                if (isIdentity.equalsIgnoreCase("A") || isIdentity.equalsIgnoreCase("D")) {
                    c.isAutoIncrement = true;
                }
            }
        }
    }

    /**
     * Example: a 300-character name is cut to its first 255 characters. Single quotes are doubled
     * for the SQL literal, but the returned value keeps them single.
     */
    protected String setClientApplicationName(String applName) throws SQLException {
        // Truncate if needed. We support 255
        if (applName.length() > 255) {
            applName = applName.substring(0, 255);
        }

        if (sendClientInfo) {
            try {
                String name = new String("SET CLIENT APPLNAME " + "'" + applName.replace("'", "''") + "'");
                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.settingSpecialRegister = true;
                implStmt.setSQL(new BaseSQL(name, 0, quotingChar, intoIsOptional, null, exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                implStmt.close();
            } catch (SQLException s) {
                // An SQLException is dropped, and the truncated name is still returned as if it
                // had been sent.
                ;
            }
        }
        return applName;
    }

    /**
     * Same truncation, quoting and error handling as setClientApplicationName, for the workstation
     * name register.
     */
    protected String setClientHostName(String hostName) throws SQLException {
        // Truncate if needed. We support 255
        if (hostName.length() > 255) {
            hostName = hostName.substring(0, 255);
        }

        if (sendClientInfo) {
            try {
                String name = new String("SET CLIENT WRKSTNNAME " + "'" + hostName.replace("'", "''") + "'");
                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.settingSpecialRegister = true;
                implStmt.setSQL(new BaseSQL(name, 0, quotingChar, intoIsOptional, null, exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                implStmt.close();
            } catch (SQLException s) {
                ;
            }
        }
        return hostName;
    }

    /**
     * Same pattern as setClientApplicationName, for the client user ID register; the session user
     * itself is not changed.
     */
    protected String setClientUser(String userName) throws SQLException {
        // Truncate if needed. We support 255
        if (userName.length() > 255) {
            userName = userName.substring(0, 255);
        }

        if (sendClientInfo) {
            try {
                String name = new String("SET CLIENT USERID " + "'" + userName.replace("'", "''") + "'");
                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.settingSpecialRegister = true;
                implStmt.setSQL(new BaseSQL(name, 0, quotingChar, intoIsOptional, null, exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                implStmt.close();
            } catch (SQLException s) {
                ;
            }
        }
        return userName;
    }

    /**
     * Same pattern as setClientApplicationName, for the accounting register.
     */
    protected String setClientAccountingInfo(String acctInfo) throws SQLException {
        // Truncate if needed. We support 255
        if (acctInfo.length() > 255) {
            acctInfo = acctInfo.substring(0, 255);
        }

        if (sendClientInfo) {
            try {
                String name = new String("SET CLIENT ACCTNG " + "'" + acctInfo.replace("'", "''") + "'");
                DB2ImplStatement implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.settingSpecialRegister = true;
                implStmt.setSQL(new BaseSQL(name, 0, quotingChar, intoIsOptional, null, exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                implStmt.close();
            } catch (SQLException s) {
                ;
            }
        }
        return acctInfo;
    }

    public boolean supportsIntegratedSecurity() {
        return true;
    }

    public boolean requiresUserId() {
        return false;
    }

    protected boolean supportsReauthentication() {
        // Only server types 9 and 13 report reauthentication support.
        if (comm.serverType == 9 ||
            comm.serverType == 13) {
            return true;
        } else {
            return false;
        }
    }

    // Get current user
    protected String getCurrentUser() throws SQLException {
        // The metadata object is created once and cached on db2Connection, so later calls reuse
        // it.
        if (db2Connection.databaseMetaData == null) {
            db2Connection.databaseMetaData = new DB2ImplDatabaseMetaData(this);
        }

        return db2Connection.databaseMetaData.getUserName();
    }

    //Set current user

    protected void setCurrentUser(String currentUser, Properties p) throws SQLException {
        DB2ImplStatement implStmt;
        String sql = "";
        String currentSchema = null;
        String currPath = null;
        boolean setSchema = false;
        boolean setPath = false;

        if (p != null) {
            currentSchema = p.getProperty("CURRENT_SCHEMA");
            currPath = p.getProperty("CURRENT_PATH");
        }

        // The session user is switched first; schema and path are set afterwards under the new
        // user. quoteIdentifier upper-cases an undelimited name, so bob becomes "BOB".
        sql = "set session authorization " + quoteIdentifier(currentUser);
        implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
        implStmt.setup(this, warnings);
        implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
        implStmt.execute();
        implStmt.getNextResultType();
        implStmt.close();

        // Example: CURRENT_SCHEMA absent or "#USER#" uses the new user name, "" leaves the schema
        // alone, and "sales" sets schema 'sales' with quotes doubled.
        if (currentSchema == null || currentSchema.equals("#USER#")) {
            setSchema = true;
            currentSchema = currentUser;
        } else if (!currentSchema.equals("")) {
            setSchema = true;
        }

        if (setSchema == true) {
            // The original schema is captured only before the first change, so resetUser can
            // restore it; later calls keep the first captured value.
            if (origSchema == null) {
                //If origSchema is null get user's CURRENT_SCHEMA
                sql = "select current_schema from sysibm.sysdummy1";
                implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                BaseImplResultSet trs = implStmt.getNextResultSet();
                trs.fetchAtPosition(0);
                origSchema = trs.getData(1, 10).getStringNoConvert();
                implStmt.close();
            }
            sql = "SET CURRENT SCHEMA = " + "'" + currentSchema.replace("'", "''") + "'";
            implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
            implStmt.setup(this, warnings);
            implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
            implStmt.execute();
            implStmt.getNextResultType();
            implStmt.close();
        }

        // Path rules mirror the schema ones: absent or "#USER#" derives a path from the current
        // one, "" leaves it alone, and anything else is sent verbatim.
        if (currPath == null || currPath.equals("#USER#")) {
            setPath = true;
        } else if (!currPath.equals("")) {
            setPath = true;
        }

        if (setPath == true) {
            // Without an explicit path, replace the previous user in the current path.
            if (currPath == null || currPath.equals("#USER#")) {
                if (origPath == null) {
                    //If origPath is null get user's CURRENT_PATH
                    sql = "select current_path from sysibm.sysdummy1";
                    implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                    implStmt.setup(this, warnings);
                    implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
                    implStmt.execute();
                    implStmt.getNextResultType();
                    BaseImplResultSet trs = implStmt.getNextResultSet();
                    trs.fetchAtPosition(0);
                    origPath = trs.getData(1, 10).getStringNoConvert();
                    currentPath = origPath;
                    implStmt.close();
                }
                // Example: currentPath "SYSIBM,ALICE", previous user ALICE, new user BOB gives
                // "SYSIBM,BOB". If ALICE is not found, "SYSIBM,ALICE" becomes
                // "SYSIBM,ALICE,\"BOB\"".
                String originalPathUser = db2Connection.currentUser;
                StringBuffer path = new StringBuffer(currentPath);
                // indexOf is case-sensitive and replaces only the first match, so a user name that
                // appears inside another path entry is replaced there.
                int pos = path.indexOf(originalPathUser);
                if (pos != -1) {
                    currPath = path.replace(pos, pos + originalPathUser.length(), currentUser.replace("\"", "\"\"")).toString();
                } else {
                    currPath = path + "," + quoteIdentifier(currentUser);
                }

            }
            // Also reached for an explicit path, so origPath is captured before the first SET PATH
            // in both cases; after the derived branch it is already set and this step is skipped.
            if (origPath == null) {
                //If origPath is null get user's CURRENT_PATH
                sql = "select current_path from sysibm.sysdummy1";
                implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
                implStmt.setup(this, warnings);
                implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
                implStmt.execute();
                implStmt.getNextResultType();
                BaseImplResultSet trs = implStmt.getNextResultSet();
                trs.fetchAtPosition(0);
                origPath = trs.getData(1, 10).getStringNoConvert();
                currentPath = origPath;
                implStmt.close();
            }
            sql = "SET PATH = " + currPath;
            implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
            implStmt.setup(this, warnings);
            implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
            implStmt.execute();
            implStmt.getNextResultType();
            implStmt.close();
            // Remembered so the next derived path replaces this user rather than the original one.
            currentPath = currPath;
        }

        return;
    }

    /**
     * Restores the original session user from db2Connection.origUser, then the schema and path
     * only if setCurrentUser captured them. origSchema, origPath and currentPath keep their values
     * afterwards.
     */
    protected void resetUser() throws SQLException {
        DB2ImplStatement implStmt;
        String sql = "";

        sql = "set session authorization " + quoteIdentifier(db2Connection.origUser);
        implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
        implStmt.setup(this, warnings);
        implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
        implStmt.execute();
        implStmt.getNextResultType();
        implStmt.close();

        if (origSchema != null) {
            sql = "SET CURRENT SCHEMA = " + "'" + origSchema.replace("'", "''") + "'";
            implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
            implStmt.setup(this, warnings);
            implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
            implStmt.execute();
            implStmt.getNextResultType();
            implStmt.close();
        }

        if (origPath != null) {
            sql = "SET PATH = " + origPath;
            implStmt = (DB2ImplStatement)createImplStatement(1000, 1003);
            implStmt.setup(this, warnings);
            implStmt.setSQL(new BaseSQL(sql, 0, quotingChar, intoIsOptional, null, exceptions));
            implStmt.execute();
            implStmt.getNextResultType();
            implStmt.close();
        }
    }

    // Returns the name as a delimited identifier; ordinary names are folded to upper case.
    private static String quoteIdentifier(String name) {
        // Example: "  bob " becomes "BOB" in double quotes; "\"Mixed\"" is returned unchanged;
        // "\"a\"b\"" has a lone inner quote, so it is upper-cased, its quotes doubled and wrapped,
        // giving "\"\"\"A\"\"B\"\"\"".
        String n = name.trim();
        if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")
            && n.substring(1, n.length() - 1).replace("\"\"", "").indexOf('"') == -1) {
            return n;
        }
        return "\"" + n.toUpperCase().replace("\"", "\"\"") + "\"";
    }

    /**
     * The original schema, the original path and the last path set by setCurrentUser; each is null
     * until setCurrentUser first reads or sets it.
     */
    private String origSchema = null;
    private String origPath = null;
    private String currentPath = null;
}
