/*
 * Opens, configures and drives one server session over a socket for the JDBC layer. open reads
 * connection properties, builds a plain or SSL socket, wraps it in a SybaseTDSCommunication, logs
 * in, records server capabilities, sets session options, switches database and sets up character
 * conversion. The comm, reader and writer it creates are shared by the later calls. Transactions,
 * savepoints, catalog, isolation and client info are handled by sending SQL text through
 * executeSQL, or a query request, on that same stream. open must run before any other method, and
 * close logs out and then closes the stream.
 */
package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseClassUtility;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.base.BaseImplStatement;
import com.brabelia.jdbc.base.BaseLocalMessages;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sybase.tds.SybaseTDSCommunication;
import com.brabelia.jdbc.sybase.tds.SybaseTDSExecuteRequest;
import com.brabelia.jdbc.sybase.tds.SybaseTDSLoginRequest;
import com.brabelia.jdbc.sybase.tds.SybaseTDSLogoutRequest;
import com.brabelia.jdbc.sybase.tds.SybaseTDSOptionCmdRequest;
import com.brabelia.jdbc.sybase.tds.SybaseTDSRequest;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilSocketCreator;
import com.brabelia.util.UtilTransliterator;
import com.brabelia.util.UtilTransliteratorForUCS2;

import java.net.Socket;
import java.sql.SQLException;

/**
 * Extends BaseImplConnection; connectProps, exceptions, warnings and quotingChar are used here
 * without being declared in this class.
 */
public class SybaseImplConnection extends BaseImplConnection {

    private static String footprint = "$Revision:   3.51.1.3  $";

    /**
     * Owning connection; open writes the server version, capability flags and page size onto it,
     * and setupTransliteration caches the default charset there.
     */
    public SybaseConnection    connection;
    /**
     * Created by open around the socket, and handed to every statement made by
     * createImplStatement.
     */
    SybaseTDSCommunication comm;

    /**
     * Current database name, taken from the login reply and replaced by databaseName when open
     * switches to it; getCatalog returns it.
     */
    public String       database;
    /**
     * True when the selectMethod property is cursor, in any case.
     */
    boolean             useServerSideCursor;
    /**
     * Chooses chained-mode SQL over explicit begin transaction in the transaction methods; false
     * unless transactionMode is implicit.
     */
    boolean             useImplicitTransactions;

    int                 maxFieldSize;

    /**
     * Equal to Integer.MAX_VALUE; open sends it as the session textsize.
     */
    static final int    defaultMaxFieldSize = 2147483647; // 2GB - 1 byte

    /**
     * Taken from comm in open; each request built in this class uses this one writer and reader
     * pair.
     */
    public UtilByteOrderedDataWriter writer;
    public UtilByteOrderedDataReader reader;

    public StringBuffer procedureCreationStatement;

    public boolean useAlternateProductInfo;
    public boolean useAlternateMetaData;
	public String errorBehavior;
	
    public String servicePrincipalName;

    public boolean enableCancelTimeout;

    public SybaseImplConnection( SybaseConnection  connection )
    {
        this.connection = connection;
    }


    public void open() throws SQLException {

        String authenticationMethod = connectProps.get("authenticationMethod");
        servicePrincipalName = connectProps.get("servicePrincipalName");
        String alternateMetaDataString = connectProps.get("useAlternateMetaData");
		
        useAlternateMetaData = false;
		
        if (alternateMetaDataString != null && alternateMetaDataString.equalsIgnoreCase("true")){
			useAlternateMetaData = true;
		}


        // A missing or non-numeric replyBufferSize leaves 0, which is passed to
        // SybaseTDSCommunication as is.
        String replyBufferSizeString= connectProps.get("replyBufferSize");
        int replyBufferSize = 0;
        if (replyBufferSizeString != null)
        {
            try
            {
                replyBufferSize = Integer.parseInt(replyBufferSizeString);
            }
            catch (Exception ex)
            {
                // if it fails do nothing
            }
        }

        int longDataCacheSize = connection.getLongDataCacheSize();

        String packetSizeString= connectProps.get("packetSize");
        int packetSize = 0;
        if (packetSizeString != null)
        {
            try
            {
                int tmpPacketSize = Integer.parseInt(packetSizeString);
                // packetSize is given in units of 512 bytes and capped: 8 gives 4096, anything
                // above 1024 gives 524288, and 0 stays 0; a non-numeric value also leaves 0.
                if (tmpPacketSize > 1024)
                {
                    packetSize = 512 * 1024;
                }
                else if (tmpPacketSize == 0)
                {
                    packetSize = 0;
                }
                else
                {
                    packetSize = tmpPacketSize * 512;
                }

            }
            catch (Exception ex)
            {
                // if it fails do nothing
            }
        }

        String enableCancelTimeoutString = connectProps.get("enableCancelTimeout");

        // Only the text true, in any case, turns this on; a missing value turns it off.
        if (enableCancelTimeoutString != null && enableCancelTimeoutString.equalsIgnoreCase("true"))
        {
            enableCancelTimeout = true;
        }
        else
        {
            enableCancelTimeout = false;
        }

        String host = connectProps.get("serverName");
        String portStr = connectProps.get("portNumber");

        // The port is mandatory here; serverName is not checked.
        if( (portStr == null) || (portStr.length() == 0) )
          throw exceptions.getException( 7021 );


        // Creates the encrypted or unencrypted socket to be used for this connection
        Socket s = null;
        String encryption = connectProps.get("encryptionMethod");
    	 encryption = encryption.toUpperCase();
    	 boolean isSSLConnection = true;
    	 boolean requiresClientAuth = false;
    	 
        try {
			// SSL socket offering TLSv1.2 and TLSv1.3 and asking for no client certificate; a
			// UtilException becomes a 08001 error with code 7031 that wraps it.
			if(encryption != null && encryption.equals("SSL")){

				// Determine the supported protocols to be used during all SSL communication with the server
				String[] sslProtocols = {"TLSv1.2", "TLSv1.3"};

		        try {
		            s = UtilSocketCreator.getSSLSocket(host, Integer.parseInt(portStr), null, requiresClientAuth, sslProtocols, connectProps.getProperties());
		        } catch (UtilException ue) {
		        	SQLException se = exceptions.getException(ue);
		            throw exceptions.getException(se, 0, 7031, "08001");
		        }

			}
			else if ( encryption != null && encryption.length() > 0 && !encryption.equalsIgnoreCase("noEncryption")){
				throw exceptions.getException(7030, "08001");
			}
			else {
				isSSLConnection = false;
				s = UtilSocketCreator.getSocket(host, Integer.parseInt(portStr), connectProps.getProperties());
			}
		} catch(SQLException e){
			throw e;
		} catch(Exception e){
			throw exceptions.getException( BaseLocalMessages.ERR_CONNECTION_FAILED, new String[]{e.getMessage()}, "08001" );
		}


		// isSSLConnection starts true and is cleared only on the plain-socket branch, so it tells
		// comm which kind of socket it holds.
		comm = new SybaseTDSCommunication ( s, replyBufferSize, packetSize, longDataCacheSize, enableCancelTimeout,
		                                    connectProps.socketSnoopingEnabled(), exceptions, connection, isSSLConnection );

        writer = comm.getWriter();
        reader = comm.createReader();

        String user = connectProps.get("user");
        String password = connectProps.get("password");

        //We need to log in. This is the initial connection packet
        SybaseTDSLoginRequest loginRequest = new SybaseTDSLoginRequest( comm, reader, writer, user, password, authenticationMethod, servicePrincipalName, exceptions );

        // Login must complete before any other request, since the version and capability bits read
        // below come from its reply.
        loginRequest.submitRequest();
        loginRequest.processReply(warnings);

        connection.setServerVersion( loginRequest.majorServerVersion, loginRequest.minorServerVersion );
        connection.supportsDateAndTimeTypes = loginRequest.getCapabilitiesBit(
            71, true);
        connection.supportsUniCharTypes = loginRequest.getCapabilitiesBit(
            66, true);

        // The page size is queried only when the server is newer than 12.0 and no size is known
        // yet; 12.5 queries, 12.0 does not.
        if( connection.getServerVersion() > 12.0 &&
            connection.getPageSize() == SybaseConnection.UNKNOWN_PAGE_SIZE ) {

          determineAndSetPageSize();
        }

        SybaseTDSOptionCmdRequest optionRequest = new SybaseTDSOptionCmdRequest( comm, reader, writer );

        optionRequest.setOption( (byte) 35, Boolean.TRUE, warnings );

        // Default quoting char is the single quote
        quotingChar = '\'';

        optionRequest.setOption( (byte) 34, Boolean.TRUE, warnings );
        optionRequest.setOption( (byte) 26, Boolean.FALSE, warnings );

        String targetDatabase = connectProps.get("databaseName");
        database = loginRequest.getDatabase();

        // Switch only when a non-empty databaseName differs from the login database; a failure is
        // reported as connection failed with state 08004 and the server's error code.
        if( targetDatabase != null && targetDatabase.length() > 0 && !targetDatabase.equals( database ) )
        {
            try
            {
                executeSQL (new StringBuffer().append("use ").append( targetDatabase ).toString());
                database = targetDatabase;
            }
            catch( SQLException e )
            {
                throw exceptions.getException( BaseLocalMessages.ERR_CONNECTION_FAILED, new String[]{e.getMessage()}, "08004", e.getErrorCode() );
            }
        }

        comm.supportsWideTables = loginRequest.getCapabilitiesBit(59, true);

        // codePageOverride changes only the charset used for character data; the reader and writer
        // keep the server default.
        String charDataCharset = connectProps.get("codePageOverride");
        setupTransliteration( warnings, charDataCharset );

        maxFieldSize = SybaseImplConnection.defaultMaxFieldSize;
        // Sends set textsize 2147483647 so the session text limit matches maxFieldSize.
        executeSQL (new StringBuffer().append("set textsize ").append(maxFieldSize).toString());

        useServerSideCursor = connectProps.get("selectMethod").equalsIgnoreCase("cursor") ? true : false;
        String transactionMode = connectProps.get("transactionMode");
		useImplicitTransactions = false;
		if ( transactionMode != null){
			useImplicitTransactions = transactionMode.equalsIgnoreCase("implicit") ? true : false;
		}
		
		// Alter default product behavior if connected version is the branded Sun driver
		if (BaseClassUtility.isBrandedSunDriver()) { 
			useAlternateProductInfo = true;		 
		} else {
			// new Boolean(String) is true only for the text true, ignoring case, so a missing
			// property gives false.
			useAlternateProductInfo = (new Boolean(connectProps.get("useAlternateProductInfo"))).booleanValue();
		}
		errorBehavior = connectProps.get("errorBehavior");

		// Runs last, once the session is fully configured.
		connection.instantiateImplDatabaseMetaData( this );
	}

    /**
     * Builds the transliterators comm uses: one for the server default charset, which the reader
     * and writer also use, and one for character data, which is the same object unless
     * charDataCharset names another charset. The default charset name is queried only while the
     * connection has none cached, so later calls skip the query.
     */
    public void setupTransliteration( BaseWarnings warnings, String charDataCharset ) throws SQLException {

        if (connection.serverDefaultCharSet == null)
        {
            // We haven't grabbed the server's default char set; do so:
            SybaseTDSExecuteRequest execReq = new SybaseTDSExecuteRequest( comm, reader, writer, "select name as DEFAULT_CHARSET from master.dbo.syscharsets where ((select value from master.dbo.sysconfigures where config=131) =  master.dbo.syscharsets.id)");
            execReq.submitRequest();
            execReq.setProcessMode(1);
            execReq.processReply(warnings);

            // With no row returned, serverDefaultCharSet stays null.
            if(execReq.getRow(null)) {
                connection.serverDefaultCharSet = (String)execReq.getColumnData(1, BaseData.STRING);
            }

            // Discards what is left of the reply so nothing from this query remains on the shared
            // reader for the next request.
            execReq.discardReplyBytes();
        }

        try {
            // A charset name the transliterator cannot handle surfaces as a 08001 error wrapping
            // the UtilException.
            comm.transliteratorForDefaultCharset = UtilTransliterator.GetNewTransliterator(connection.serverDefaultCharSet);
        } catch (UtilException utilExcep) {
            throw comm.exceptions.getException(utilExcep, "08001");
        }


        if(charDataCharset == null || charDataCharset.length() == 0) {
            comm.transliteratorForCharData = comm.transliteratorForDefaultCharset;
        } else {
            try {
                comm.transliteratorForCharData = UtilTransliterator.GetNewTransliterator(charDataCharset);
            } catch (UtilException utilExcep) {
                throw comm.exceptions.getException(utilExcep, "08001");
            }
        }

        reader.setTransliterator( comm.transliteratorForDefaultCharset );
        writer.setTransliterator( comm.transliteratorForDefaultCharset );
        comm.ucs2Transliterator = new UtilTransliteratorForUCS2();
    }

	/**
	 * Logout is attempted first; if closing comm then fails, error 7001 is thrown from the finally
	 * block and replaces any exception from the logout.
	 */
	public void close() throws SQLException {

		// We need to log out; the socket is closed even if the logout fails
        try {
            new SybaseTDSLogoutRequest( comm, reader, writer ).submitRequest();
        } finally {
            try {
                comm.close();
            } catch (Exception e) {
                throw exceptions.getException( 7001 );
            }
        }
    }

    /**
     * Returns <code>true</code> if queryTimeout is supported by the driver.
     */
    public boolean supportsQueryTimeout() { return false; }

    /**
     * Returns comm's socket, so open must have run first.
     */
    public Socket getQueryTimeoutSocket() {
        return comm.getSocket();
    }

    /**
     * Returns <code>true</code> if the cancel command is supported by the
     * driver and database.
     */
    public boolean supportsCancel() { return true; }

    /**
     * Returns the type of syntax to indicate in an insert statement that the target
     * table of the insert should use its defaults to create a new row.
     */
    public int getEmptyRowInsertSyntax() { return 2; }

    protected BaseImplStatement createImplStatement( int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return new SybaseImplStatement( comm, resultSetType, resultSetConcurrency, exceptions );

    }

    /**
     * Implicit mode turns chained mode on; otherwise an explicit transaction is opened, which
     * commitTransaction and rollbackTransaction keep reopening.
     */
    protected void startManualTransactionMode() throws SQLException
    {
		if ( useImplicitTransactions ){
			executeSQL("set CHAINED on");
		}
		else {
			executeSQL("begin transaction");
		}
    }

    /**
     * In explicit mode begin transaction follows the commit in the same batch, so manual mode
     * always stays inside a transaction.
     */
    protected void commitTransaction() throws SQLException
    {
		if ( useImplicitTransactions ){
			executeSQL("commit");
		}
		else {
			executeSQL("commit transaction begin transaction");
		}
    }

    /**
     * Same pattern as commitTransaction: explicit mode rolls back and opens the next transaction
     * in one batch.
     */
    protected void rollbackTransaction() throws SQLException
    {
		if ( useImplicitTransactions ){
			executeSQL("rollback");
		}
		else {
			executeSQL("rollback transaction begin transaction");
		}
    }

    /**
     * commit transaction is sent in both modes before chained mode is turned off, so pending work
     * is committed when manual mode ends.
     */
    protected void stopManualTransactionMode() throws SQLException
    {
        executeSQL("commit transaction");
        if ( useImplicitTransactions ){
            executeSQL("set CHAINED off");
        }
    }

    /**
     * savepointName is placed directly after save transaction; rollbackTransaction(String) rolls
     * back to that same name.
     */
    protected void setSavepoint( String savepointName ) throws SQLException
    {
        executeSQL(new StringBuffer().append("save transaction ").append( savepointName ).toString());
    }

    protected void rollbackTransaction( String savepointName ) throws SQLException
    {
        executeSQL(new StringBuffer().append("rollback transaction ").append( savepointName ).toString());
    }

    protected String getCatalog() throws SQLException
    {
        return database;
    }

    /**
     * Called from open only for servers newer than 12.0 with no known page size; any failure is
     * swallowed and the page size is left unchanged.
     */
    protected void determineAndSetPageSize() {
        try {
            SybaseTDSExecuteRequest execReq = new SybaseTDSExecuteRequest( comm, reader, writer, "select @@maxpagesize");
            execReq.submitRequest();
            execReq.setProcessMode(1);
            execReq.processReply(warnings);

            if(execReq.getRow(null)) {
                connection.setPageSize((Integer)execReq.getColumnData( 1, BaseData.INTEGER ));
            }

            execReq.discardReplyBytes();
        } catch (Exception e) {
            //Ignore, we don't need to set it to the proper value.
        }

    }

    protected void setCatalog( String catalog ) throws SQLException
    {
        executeSQL(new StringBuffer().append("use ").append( catalog ).toString());
    }

    /**
     * Maps the server level onto JDBC constants by shifting: 0 gives 1
     * (TRANSACTION_READ_UNCOMMITTED), 1 gives 2 (TRANSACTION_READ_COMMITTED), 3 gives 8
     * (TRANSACTION_SERIALIZABLE); with no row the level defaults to 1, giving 2.
     */
    protected int getTransactionIsolation() throws SQLException
    {
        // @@isolation is the server's level 0 to 3: read uncommitted, read committed, repeatable read, serializable
        SybaseTDSExecuteRequest execReq = new SybaseTDSExecuteRequest( comm, reader, writer, "select @@isolation");
        execReq.submitRequest();
        execReq.setProcessMode(1);
        execReq.processReply(warnings);
        int level = execReq.getRow(null) ? ((Integer)execReq.getColumnData( 1, BaseData.INTEGER )).intValue() : 1;
        execReq.discardReplyBytes();
        return 1 << level;
    }

    /**
     * Each JDBC constant maps to its server phrase, e.g. TRANSACTION_SERIALIZABLE sends set
     * transaction isolation level serializable.
     */
    protected void setTransactionIsolation( int level ) throws SQLException
    {
        String sql = new String( "set transaction isolation level " );
        switch( level )
        {
        case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
            sql = new StringBuffer().append(sql).append("read uncommitted").toString();
            break;
        case java.sql.Connection.TRANSACTION_READ_COMMITTED:
            sql = new StringBuffer().append(sql).append("read committed").toString();
            break;
        case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
            sql = new StringBuffer().append(sql).append("repeatable read").toString();
            break;
        case java.sql.Connection.TRANSACTION_SERIALIZABLE:
            sql = new StringBuffer().append(sql).append("serializable").toString();
            break;
        }
        executeSQL( sql );
    }

    protected boolean supportsRowId()
    {
        // Always available.
        return true;
    }

    protected boolean enableXlobOnLongVarX() {
        return true;
    }

    protected String[] getAggregateFunctions() {
        return new String[] { "avg", "count", "max", "min", "sum" };
    }

    /**
     * Sends warnings to this connection's own warnings object.
     */
    SybaseTDSRequest executeSQL( String sql ) throws SQLException
    {
        return executeSQL ( sql, warnings );
    }

    /**
     * Submits sql on the shared stream and processes its reply before returning the request, so
     * the caller gets a request whose reply has already been read; warnings go to warningsTarget.
     */
    SybaseTDSRequest executeSQL( String sql, BaseWarnings warningsTarget ) throws SQLException
    {
        SybaseTDSExecuteRequest execReq = new SybaseTDSExecuteRequest( comm, reader, writer, sql );
        execReq.submitRequest();
        execReq.processReply( (short) 2, warningsTarget );

        return execReq;
    }

    /**
     * Truncates to 30 characters and doubles single quotes, e.g. O'Brien is sent as 'O''Brien';
     * servers older than 12.0 get nothing, but the truncated name is still returned.
     */
    protected String setClientApplicationName( String clientApplicationName ) throws SQLException
    {
        if (clientApplicationName.length() > 30)
        {
            clientApplicationName = clientApplicationName.substring(0, 30);
        }
        if (connection.getServerVersion() >= 12.0)
        {
            // Double embedded quotes so the value stays a single string literal
            executeSQL (new StringBuffer().append("set clientapplname '").append(clientApplicationName.replace("'", "''")).append("'").toString(), warnings);
        }
        return clientApplicationName;
    }

    /**
     * Same truncation, quoting and version rule as setClientApplicationName, applied to the client
     * host name.
     */
    protected String setClientHostName( String clientHostName ) throws SQLException
    {
        if (clientHostName.length() > 30)
        {
            clientHostName = clientHostName.substring(0, 30);
        }
        if (connection.getServerVersion() >= 12.0)
        {
            executeSQL (new StringBuffer().append("set clienthostname '").append(clientHostName.replace("'", "''")).append("'").toString(), warnings);
        }
        return clientHostName;
    }

    /**
     * Same truncation, quoting and version rule as setClientApplicationName, sent as the session's
     * client name.
     */
    protected String setClientUser( String clientUser ) throws SQLException
    {
        if (clientUser.length() > 30)
        {
            clientUser = clientUser.substring(0, 30);
        }
        if (connection.getServerVersion() >= 12.0)
        {
            executeSQL (new StringBuffer().append("set clientname '").append(clientUser.replace("'", "''")).append("'").toString(), warnings);
        }
        return clientUser;
    }

    public boolean requiresUserId()
    {
        return false;
    }

}
