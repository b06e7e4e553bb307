/*
 * Opens and describes one DRDA network session to a DB2 server. The constructor builds client
 * identification strings, reads connection options, opens a plain or SSL socket and sizes its
 * buffers. Code pages are set in two steps: setClientSideTransliteration copies the client CCSIDs
 * into the shared sbcs, dbcs, mbcs and XML fields, and setServerSideTransliteration turns whatever
 * those public fields hold at that point into server transliterators taken from one pool.
 * setServerInfo maps the server's class name, type-definition name and version fields into
 * serverOS, serverType, byte order and public capability flags, and fixSQLAMLevels depends on the
 * serverType it assigns. A last-in-first-out pool recycles reader byte buffers sized from
 * socketBufferSize.
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.jdbc.base.BaseClassUtility;
import com.brabelia.jdbc.base.BaseDatabaseMetaData;
import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseLocalMessages;
import com.brabelia.jdbc.db2.DB2ImplConnection;
import com.brabelia.jdbc.db2.DB2PackageManager;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilPagedTempBuffer;
import com.brabelia.util.UtilSocketCreator;
import com.brabelia.util.UtilTransliterator;
import com.brabelia.util.UtilTransliteratorPool;
import com.brabelia.util.UtilVectorUnsynced;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;

public class DRDACommunication {

    private static String footprint = "$Revision:   3.64.1.9  $"; //$NON-NLS-1$

	/**
	 * Set only by the constructor, as an SSL socket when encryptionMethod is SSL and a plain one
	 * otherwise.
	 */
	public Socket socket;
	/**
	 * Recycled reader buffers, taken from the end by getReaderBuffer and appended by
	 * putReaderBuffer.
	 */
	UtilVectorUnsynced readerBufferPool;
	public DRDAByteOrderedDataReader currentlyRegisteredReader;
	int replyBufferSize;
	private String socketBufferSizeStr;
	/**
	 * Size in bytes derived from the socketBufferSize option given in kilobytes; used for the
	 * socket's send and receive buffers and for newly allocated reader buffers.
	 */
	public int socketBufferSize;
	boolean socketDebugging;
	public BaseExceptions exceptions;
	public UtilTransliteratorPool transliteratorPool;
	public UtilTransliterator defaultCCSIDTransliterator;
	/**
	 * Current CCSIDs that setClientSideTransliteration fills from the client values and
	 * setServerSideTransliteration turns into server transliterators.
	 */
	public int sbcs;
	public int dbcs;
	public int mbcs;
	public UtilTransliterator SingleByteServerTransliterator;
	public UtilTransliterator DoubleByteServerTransliterator;
	public UtilTransliterator MultiByteServerTransliterator;
	public boolean isUnicodeDB = false;
	public UtilTransliterator TempSingleByteServerTransliterator;
	public UtilTransliterator TempDoubleByteServerTransliterator;
	public UtilTransliterator TempMultiByteServerTransliterator;
	/**
	 * clientSBCS is replaced by 1208 when setClientSideTransliteration finds the connection UDB
	 * compatible.
	 */
	public int clientSBCS = 1252;
	public int clientDBCS = 1200;
	public int clientMBCS = 1208;
	public UtilTransliterator SingleByteClientTransliterator;
	public UtilTransliterator DoubleByteClientTransliterator;
	public UtilTransliterator MultiByteClientTransliterator;
	public int serverXmlCCSID = 1208;
	public UtilTransliterator XMLClientTransliterator;
	public int clientXmlCCSID = 1208;
	public UtilTransliterator XMLServerTransliterator;
	public int DDMAgentLevel = 0;
	/**
	 * SQLAMLevel starts at 8 and may become 6 or 7 through ProtocolVersion or 5 through
	 * fixSQLAMLevels; CMNTCPIPLevel starts at 8 and only a TCPIPLevel of 5 changes it.
	 */
	public int SQLAMLevel = 8;
	public int SYNCPTMGRLevel = 0;
	public int RSYNCMGRLevel = 0;
	public int CCSIDMGRLevel = 0;
	public int SECMGRLevel = 0;
	public int CMNTCPIPLevel = 8;
	public int RDBLevel = 0;
	public int XAMGRLevel = 0;
	public String ServerExternalName = null;
	public String ServerClassName = null;
	public String ServerName = null;
	public String ServerReleaseLevel = null;
	public String ServerProductID = null;
	public String ServerTypDefname = null;
	public String ProductID = null;
	public String ProductVersion = null;
	public String ClientAddress = null;
	public String ProductData = null;
	public String ClientName = null;
	public String ProductReleaseLevel = null;
	public String ExternalName = null;
	public boolean isServerBigEndianOS;
	public DB2ImplConnection implConn;
	/**
	 * serverOS and serverType stay 0 until setServerInfo assigns them.
	 */
	public int serverOS = 0;
	public int serverMajorVersion = 0;
	public int serverMinorVersion = 0;
	public String databasePatchVersion;
	public int serverType = 0;
	public boolean enableFullSizeLobs; 
	public boolean enableDescribeParam; 
	public boolean enableRealStoredProcPrepare; 
	public boolean enableRealBigint; 
	public boolean losesPreparedStateOnCommit; 
	public boolean supportsCancel; 
	public boolean supportsDRDABatchEmulation; 
	public boolean clearsAutoGenRegisterOnCommit; 
	public boolean allowsInsertIntoVarcharAsClob; 
	public boolean supportsStoredProcMetadata; 
	public boolean supportsXA; 
	public boolean bindsPackagesAsSQLAMv6; 
	public boolean useMultiByteCPForParams; 
	public boolean supportsDECFLOAT;
	public boolean supportsGraphic;  
	//metadata special casing 
	public boolean disableImportedKeysSystemProc; 
	public boolean disableTablesSystemProc; 
	public boolean disableColumnsSystemProc; 
	//end metadata special casing			
	public boolean allowsLobStreamingAtSQLAM6; 
	public boolean allowsLobStreamingAtSQLAM7; 
	public boolean supportsExtendedTypSQLDA;
	public boolean hasSQLCAafterLastEXTDTA;
	public DB2PackageManager packageManager;
	public DRDAUtil drdaUtil;
	public String sendStreamAsBlobStr;
	public boolean sendStreamAsBlob;
	public boolean useBetaXAImplementation;
	public DRDACrypto drdaCrypto;
	public boolean encryptData;
	public boolean useSSL;

	
	/**
	 * Capability flags start false except clearsAutoGenRegisterOnCommit,
	 * allowsLobStreamingAtSQLAM7 and useMultiByteCPForParams, which start true. DRDAUtil and
	 * DB2PackageManager receive this object before implConn and transliteratorPool are assigned at
	 * the end. Socket creation failures become SQLException with state 08001. Non-numeric
	 * socketBufferSize, TCPIPLevel or ProtocolVersion values make Integer parsing throw
	 * NumberFormatException out of the constructor.
	 */
	public DRDACommunication(DB2ImplConnection implConn, String host, String port, BaseExceptions exceptions) throws SQLException {    	
		this.exceptions = exceptions;
		enableFullSizeLobs = false;
		enableDescribeParam = false; 
		enableRealStoredProcPrepare = false; 
		enableRealBigint = false;
		losesPreparedStateOnCommit = false; 
		supportsCancel = false; 
		clearsAutoGenRegisterOnCommit = true;
		allowsInsertIntoVarcharAsClob = false;
		allowsLobStreamingAtSQLAM6 = false; 
		allowsLobStreamingAtSQLAM7 = true; 
		supportsStoredProcMetadata = false;
		supportsXA = false;
		this.drdaUtil  = new DRDAUtil(this);
		useMultiByteCPForParams = true;
		supportsDECFLOAT = false;
		supportsGraphic = false;
		this.useSSL = false;
		this.hasSQLCAafterLastEXTDTA = false;
		ProductID = "DDT";
		int majorV = new BaseDatabaseMetaData(implConn.db2Connection, null).getDriverMajorVersion();
		int minorV = new BaseDatabaseMetaData(implConn.db2Connection, null).getDriverMinorVersion();
		// The integers are concatenated as text between two zeros, so major 1 and minor 2 give
		// "0120". A two-digit minor makes the string five characters long.
		ProductVersion = "0"+majorV+minorV+"0";
		ProductReleaseLevel = ProductID + ProductVersion;
		try {
			char[]tableLow = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
			char[]tableHigh = {'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'A', 'B', 'C', 'D', 'E', 'F'};
			InetAddress localhost = InetAddress.getLocalHost();
			ClientName = localhost.getHostName();
			byte[] address = localhost.getAddress();
			char[] rawAddress = new char[8];
			//hex-encode the address; the first digit uses G-P instead of 0-9
			rawAddress[0] = tableHigh[(address[0] >> 4) &0xF];
			rawAddress[1] = tableLow[address[0] & 0xF];
			rawAddress[2] = tableLow[(address[1] >> 4) &0xF];
			rawAddress[3] = tableLow[address[1] & 0xF];
			rawAddress[4] = tableLow[(address[2] >> 4) &0xF];
			rawAddress[5] = tableLow[address[2] & 0xF];
			rawAddress[6] = tableLow[(address[3] >> 4) &0xF];
			rawAddress[7] = tableLow[address[3] & 0xF];
			ClientAddress = new String(rawAddress);
		} catch (UnknownHostException e) {
			//fall back to the loopback name and address
			ClientName = "localhost";
			ClientAddress = "7F000001";
		}		
		//pad short client names to 18 characters, cut long ones
		if (ClientName.length() < (18 +1)){
			for (int i = ClientName.length(); i < 18; i ++){
				ClientName = ClientName.concat(" ");
			}
		}
		else {
			ClientName = ClientName.substring(0, 18);
		}
		// ProductData is the release level, then the fixed 18-character client name, then a
		// literal padded to 20 characters, so its length varies only with ProductReleaseLevel.
		ProductData = ProductReleaseLevel + ClientName;
		ProductData = ProductData.concat("JDBC4DB2            ");
		ExternalName = "JDBC4DB2            " + ProductVersion + ProductReleaseLevel + "." + ClientAddress;
		sendStreamAsBlobStr = implConn.connectProps.get("sendStreamAsBlob");
		// sendStreamAsBlob becomes true only when the option is present,
		// exposeCtsIncompatibleOptions allows it and the value equals "true" ignoring case. Any
		// other combination leaves it false.
		if (sendStreamAsBlobStr == null) {
			sendStreamAsBlob = false;
		} else {
			if (BaseClassUtility.exposeCtsIncompatibleOptions()) {
				sendStreamAsBlob = sendStreamAsBlobStr.equalsIgnoreCase("true");
			} else {
				sendStreamAsBlob = false;
			}
		}
		packageManager = new DB2PackageManager(this, implConn);
		socketBufferSizeStr = implConn.connectProps.get("socketBufferSize");
		// The option is in kilobytes. With no option the size is 64 KB (65536 bytes). "16" gives
		// 16384, which is raised to the 32 KB minimum (32768), and "128" gives 131072, kept
		// because there is no upper cap. A value of 2097152 or more overflows the multiplication
		// to a negative or wrapped number, and a negative result is raised to 32768.
		int maxBufferSize = 64*1024;
		int minBufferSize = 16*2*1024;
		if (socketBufferSizeStr == null) {
			this.socketBufferSize = maxBufferSize;
		}  else {
			this.socketBufferSize = Integer.parseInt(socketBufferSizeStr) * 1024;
			if (socketBufferSize < minBufferSize) {
				socketBufferSize = minBufferSize;
			}
		}

		// Only a TCPIPLevel of exactly 5 changes CMNTCPIPLevel; any other number keeps 8.
		if (implConn.connectProps.get("TCPIPLevel") != null) {
			if (Integer.valueOf(implConn.connectProps.get("TCPIPLevel")).intValue() == 5) {
				CMNTCPIPLevel = 5;
			}
		}
		// ProtocolVersion values 6, 7 and 8 are taken as given, and any other number, such as 5 or
		// 9, resets SQLAMLevel to 8.
		if (implConn.connectProps.get("ProtocolVersion") != null) {
			int newSQLAMLevel = Integer.valueOf(implConn.connectProps.get("ProtocolVersion")).intValue();
			switch (newSQLAMLevel) {
				case 6:
				case 7:
				case 8:
					SQLAMLevel = newSQLAMLevel;
					break;
				default:
					SQLAMLevel = 8;
					break;
			}
		}
		this.readerBufferPool = new UtilVectorUnsynced();
		this.socketDebugging = implConn.connectProps.socketSnoopingEnabled();
		// With socket snooping on, the protocol-trace property is forced to true in the connection
		// properties, overwriting any value given for it.
		if(this.socketDebugging) {
			implConn.connectProps.put("DDTDBG.PROTOCOLTRACEEBCDIC", "true");
		}
		//determine if we need SSL
		if (implConn.connectProps.get("encryptionMethod").equalsIgnoreCase("SSL")) {
			this.useSSL = true;
		}
		// Every exception from socket creation, including a port string that does not parse, is
		// rethrown as a connection-failed SQLException with state 08001 carrying the original
		// message.
		try {
			if (useSSL) {
				socket = UtilSocketCreator.getSSLSocket(
				host, Integer.parseInt(port), implConn.connectProps.getProperties());
			} else {
				socket = UtilSocketCreator.getSocket(
				host, Integer.parseInt(port), implConn.connectProps.getProperties());
			}
		} catch (Exception e) {
			throw exceptions.getException(BaseLocalMessages.ERR_CONNECTION_FAILED, new String[]{e.getMessage()}, "08001");
		}
		//buffer sizes are best effort
		try {
			// These are applied after the socket is created. socketBufferSize keeps the computed
			// value even if the socket rejects it, and getReaderBuffer still uses that value for
			// new buffers.
			this.socket.setReceiveBufferSize(this.socketBufferSize);
			this.socket.setSendBufferSize(this.socketBufferSize);
		} catch (Exception se ) {/* ignore */}
		// implConn and the transliterator pool are assigned last, so isUDBCompatible, both
		// transliteration setters and setServerInfo can only work once construction has completed.
		this.implConn = implConn;
		this.transliteratorPool = new UtilTransliteratorPool(10);
	}

	/**
	 * Creates a reader that uses the default CCSID transliterator set up in setClientSideTransliteration().
	 */
	public DRDAByteOrderedDataReader createReader() {
		// defaultCCSIDTransliterator is null until setClientSideTransliteration has run, and the
		// reader receives whatever the field holds at this moment.
		return new DRDAByteOrderedDataReader(defaultCCSIDTransliterator, this);
	}

	/**
	 * Creates a reader over the given buffer that uses the default CCSID transliterator set up in
	 * setClientSideTransliteration().
	 */
	public DRDAByteOrderedDataReader createReader(UtilPagedTempBuffer store, int readPtr) throws SQLException {
		try {
			// A UtilException from building the reader over the buffer is converted through the
			// shared exceptions object into an SQLException.
			return new DRDAByteOrderedDataReader(store, readPtr, defaultCCSIDTransliterator, this);
		} catch (UtilException e) {
			throw exceptions.getException(e);
		}
	}

	/** Set up the default DRDA client Transliteration parameters and copy the client CCSIDs to the current ones.
	 */
	public void setClientSideTransliteration() throws SQLException {
		try {
			//the default transliterator uses EBCDIC code page 500
			this.defaultCCSIDTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(500));
			//UDB compatible connections use UTF-8 for single byte data
			if (this.isUDBCompatible()) {
				// The write to clientSBCS is permanent for this object, so a later call keeps 1208
				// even after UDB compatibility has been unset.
				this.clientSBCS = 1208;
		    }  
			this.SingleByteClientTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(this.clientSBCS));
			this.DoubleByteClientTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(this.clientDBCS));
			this.MultiByteClientTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(this.clientMBCS));
			this.XMLClientTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(this.clientXmlCCSID));
			// Copying the client CCSIDs into the current fields means that, unless other code
			// overwrites them first, setServerSideTransliteration builds server transliterators
			// for the client code pages.
			this.sbcs = this.clientSBCS;
			this.dbcs = this.clientDBCS;
			this.mbcs = this.clientMBCS;
			this.serverXmlCCSID = this.clientXmlCCSID;
		} catch (UtilException e) {
			// A failed lookup stops the remaining assignments and surfaces with state 08001.
			// Transliterators assigned before the failure stay set.
			throw this.exceptions.getException(e, "08001");
		}
	}
		  
	/**
	 * Changes the server side transliteration parameters based on the current server reported parameters.
	 */
	public void setServerSideTransliteration() throws SQLException {
		try {
		//use driver overide on SBCS if specified
			if (this.implConn.codePageOverride != null) {
				// The override string is passed as it is and replaces sbcs only for the
				// single-byte server transliterator; the sbcs field itself is left unchanged.
				this.SingleByteServerTransliterator = this.transliteratorPool.getTransliteratorForCodePage(this.implConn.codePageOverride);
			} else {
				this.SingleByteServerTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(sbcs));
			}
			//code page 1382 is mapped to 1383
			if (this.dbcs == 1382) {
				this.DoubleByteServerTransliterator = this.transliteratorPool.getTransliteratorForCodePage("1383");
			} else {
				this.DoubleByteServerTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(this.dbcs));
			}
			this.MultiByteServerTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(this.mbcs));
			this.XMLServerTransliterator = this.transliteratorPool.getTransliteratorForCodePage(Integer.toString(this.serverXmlCCSID));
		} catch (UtilException e) {
			throw this.exceptions.getException(e, "08001");
		}

	}

	/**
	 * Drops to SQLAM level 5 for server types 7 and 8.
	 */
	public void fixSQLAMLevels() throws SQLException {
		// Server types 7 and 8 are assigned only by setServerInfo's branch for servers other than
		// QDB2 and QAS, for major versions 6 and 7. This method therefore has an effect only after
		// setServerInfo, and it overrides any SQLAMLevel chosen from ProtocolVersion.
		if (this.serverType == 7 || this.serverType == 8) {
			this.SQLAMLevel = 5;
		}
	}	
	
	public boolean isUDBCompatible() {
		return this.implConn.isUDBCompatible();
	}

	/**
	 * Requires ServerClassName and ServerTypDefname to be non-null, because equalsIgnoreCase is
	 * called on them, and reads serverMajorVersion and serverMinorVersion as already set. Most
	 * flags are only set to true here. clearsAutoGenRegisterOnCommit and, in one QAS case,
	 * useMultiByteCPForParams are set to false. No flag is reset to its constructor value first,
	 * so a second call keeps flags raised by the first.
	 */
	public void setServerInfo() {

		//reset the UDB compatibility flag; it is set again below for DRDA servers
		this.implConn.unsetIsUDBCompatible();

		//normalize the server class name, default to windows
		if (this.ServerClassName.equalsIgnoreCase("QDB2/NT")) {
			this.serverOS = 1;
		} else if (this.ServerClassName.equalsIgnoreCase("QDB2/LINUX")) {
			this.serverOS = 4;
		} else if (this.ServerClassName.equalsIgnoreCase("QDB2/LINUX390")) {
			this.serverOS = 7;
		} else if (this.ServerClassName.equalsIgnoreCase("QDB2/6000")) {
			this.serverOS = 2;
		} else if (this.ServerClassName.equalsIgnoreCase("QDB2/SUN")) {
			this.serverOS = 5;
		} else if (this.ServerClassName.equalsIgnoreCase("QDB2/HPUX")) {
			this.serverOS = 6;
		} else if (this.ServerClassName.equalsIgnoreCase("QDB2")) {
			this.serverOS = 3;
		} else if (this.ServerClassName.equalsIgnoreCase("QAS")) {
			this.serverOS = 8;
		} else {
			// An unrecognized class name falls back to 1, the same value as QDB2/NT, and is then
			// handled by the DRDA server branch below.
			this.serverOS = 1;
		}
		//normalize endian ness
		if (this.ServerTypDefname.equalsIgnoreCase("QTDSQL370")) {
			// Only QTDSQL370, QTDSQL400 and QTDSQLASC mark the server big-endian; every other
			// name, known or not, counts as little-endian.
			this.isServerBigEndianOS = true;
		} else if (this.ServerTypDefname.equalsIgnoreCase("QTDSQL400")) {
			this.isServerBigEndianOS = true;
		} else if (this.ServerTypDefname.equalsIgnoreCase("QTDSQLX86")) {
			this.isServerBigEndianOS = false;
		} else if (this.ServerTypDefname.equalsIgnoreCase("QTDSQLASC")) {
			this.isServerBigEndianOS = true;
		} else if (this.ServerTypDefname.equalsIgnoreCase("QTDSQLVAX")) {
			this.isServerBigEndianOS = false;
		} else {
			this.isServerBigEndianOS = false;
		}
		//determine capabilities and flags here
		if (this.serverOS == 8) {
			// Reached only for class name QAS. Major 5 with minor 1, 2 or 3 gives types 2, 3 and
			// 11. Any other minor of major 5, and any other major, gives type 12, the only QAS
			// type with XA and extended SQLDA support.
			this.clearsAutoGenRegisterOnCommit = false;
			this.supportsDRDABatchEmulation = true;
			if (this.serverMajorVersion == 5) {
				if (this.serverMinorVersion == 1) {
					this.serverType = 2;
					this.losesPreparedStateOnCommit = true;
					// This is the only place in the method that sets useMultiByteCPForParams to
					// false.
					this.useMultiByteCPForParams = false;
					this.supportsGraphic = true;
				} else   if (this.serverMinorVersion == 2) {
					this.serverType = 3;
					this.enableDescribeParam = true;
					this.enableRealStoredProcPrepare = true; 
					this.enableFullSizeLobs = true; 
					this.allowsLobStreamingAtSQLAM6 = true; 
					this.losesPreparedStateOnCommit = true;
					this.useMultiByteCPForParams = true;
					this.supportsGraphic = true;
				} else if (this.serverMinorVersion == 3) {
					this.serverType = 11;
					this.enableDescribeParam = true;
					this.enableRealStoredProcPrepare = true; 
					this.enableFullSizeLobs = true; 
					this.allowsLobStreamingAtSQLAM6 = true; 
					this.losesPreparedStateOnCommit = true;
					this.allowsLobStreamingAtSQLAM7 = true; 
					this.supportsStoredProcMetadata = true;
					//metadata special casing
					this.disableImportedKeysSystemProc = true; 
					this.disableColumnsSystemProc = true; 
					this.disableTablesSystemProc = true; 
					//end metadata special casing
					this.enableRealBigint = true;
					this.useMultiByteCPForParams = true;
					this.supportsGraphic = true;
				} else {
					this.serverType = 12;
					this.enableDescribeParam = true;
					this.enableRealStoredProcPrepare = true; 
					this.enableFullSizeLobs = true; 
					this.allowsLobStreamingAtSQLAM6 = true; 
					this.losesPreparedStateOnCommit = true;
					this.allowsLobStreamingAtSQLAM7 = true; 
					this.supportsStoredProcMetadata = true;
					//metadata special casing
					this.disableImportedKeysSystemProc = true; 
					this.disableColumnsSystemProc = true; 
					this.disableTablesSystemProc = true; 
					//end metadata special casing
					this.enableRealBigint = true;
					this.useMultiByteCPForParams = true;
					this.supportsXA = true;
					this.supportsExtendedTypSQLDA = true;
					this.supportsGraphic = true;
				}
			} else {
				this.serverType = 12;
				this.enableDescribeParam = true;
				this.enableRealStoredProcPrepare = true; 
				this.enableFullSizeLobs = true; 
				this.allowsLobStreamingAtSQLAM6 = true; 
				this.losesPreparedStateOnCommit = true;
				this.allowsLobStreamingAtSQLAM7 = true; 
				this.supportsStoredProcMetadata = true;
				//metadata special casing
				this.disableImportedKeysSystemProc = true; 
				this.disableColumnsSystemProc = true; 
				this.disableTablesSystemProc = true; 
				//end metadata special casing
				this.enableRealBigint = true;
				this.useMultiByteCPForParams = true;
				this.supportsXA = true;
				this.supportsExtendedTypSQLDA = true;
				this.supportsGraphic = true;
			}
			// This line runs after every QAS sub-branch, so minors 1 and 2 also end with
			// enableRealBigint true.
			this.enableRealBigint = true; //full bigint support must be enabled.
		} else if (this.serverOS == 3) {
			// Reached only for class name QDB2. The base flags here apply to all versions, and
			// majors 6 and 7 add nothing more. Major 8 adds CLOB insert, SQLAM6 streaming, bigint,
			// cancel and XA, and any other major adds those plus DECFLOAT and the trailing-SQLCA
			// flag.
			this.enableFullSizeLobs = true; 
			this.enableDescribeParam = true; 
			this.losesPreparedStateOnCommit = true;
			this.supportsDRDABatchEmulation = true;
			this.supportsGraphic = true;
			if (this.serverMajorVersion == 6) {
				this.serverType = 5;
			} else if (this.serverMajorVersion == 7) {
				this.serverType = 6; 			
			} else if (this.serverMajorVersion == 8) {
				this.serverType = 10;
				this.allowsInsertIntoVarcharAsClob = true;
				this.allowsLobStreamingAtSQLAM6 = true; 
				this.enableRealBigint = true;
				this.supportsCancel = true;
				this.supportsXA = true;
			} else {
				this.serverType = 14; 
				this.allowsInsertIntoVarcharAsClob = true;
				this.allowsLobStreamingAtSQLAM6 = true; 
				this.enableRealBigint = true;
				this.supportsCancel = true;
				this.supportsXA = true;
				this.supportsDECFLOAT = true;
				this.hasSQLCAafterLastEXTDTA = true;
			}				
		} else { //DRDA server
			//all other platforms are treated as UDB compatible
			this.implConn.setIsUDBCompatible();
			// Major 6 gives type 7 with no flag changes, and major 7 gives type 8 with batch
			// emulation and graphic. Major 8 and any other major both give type 9 with the same
			// flags; only the latter also checks minor 5 for SQLAM6 streaming and the
			// trailing-SQLCA flag. QDB2 and QAS servers never reach setIsUDBCompatible after the
			// unset above, so they end up not UDB compatible.
			if (this.serverMajorVersion == 6) {
				this.serverType = 7;
			} else if (this.serverMajorVersion == 7) {
				this.serverType = 8;
				this.supportsDRDABatchEmulation = true;
				this.supportsGraphic = true;
			} else if (this.serverMajorVersion == 8) {
				this.serverType = 9;
				this.enableFullSizeLobs = true;
				this.enableDescribeParam = true; 
				this.enableRealStoredProcPrepare = true; 
				this.enableRealBigint = true;
				this.supportsCancel = true;
				this.supportsDRDABatchEmulation = true;
				this.clearsAutoGenRegisterOnCommit = false;
				this.supportsStoredProcMetadata = true;
				this.supportsXA = true;
				this.useBetaXAImplementation = true;
				this.supportsExtendedTypSQLDA = true;
				this.supportsGraphic = true;
			} else {
				this.serverType = 9; 
				this.enableFullSizeLobs = true;
				this.enableDescribeParam = true; 
				this.enableRealStoredProcPrepare = true; 
				this.enableRealBigint = true;
				this.supportsCancel = true;
				this.supportsDRDABatchEmulation = true;
				this.clearsAutoGenRegisterOnCommit = false;
				this.supportsStoredProcMetadata = true;
				this.supportsXA = true;
				this.useBetaXAImplementation = true;
				this.supportsExtendedTypSQLDA = true;
				this.supportsGraphic = true;
				if (this.serverMinorVersion == 5) {
					this.allowsLobStreamingAtSQLAM6 = true;
					this.hasSQLCAafterLastEXTDTA = true;
				}
			}
		}
	}

	public Socket getSocket(){
		return this.socket;
	}

	public void close(){
		try {
			// An IOException from closing is discarded, so callers never see a close failure.
			this.socket.close();
		} catch (IOException e) {
			// ignore
		}
	}

	public void putReaderBuffer(byte[] buffer) {
		// Buffers are pooled with no size or duplicate check; adding the same array twice lets
		// getReaderBuffer hand it out twice.
		readerBufferPool.addElement(buffer);
	}
	
	public byte[] getReaderBuffer() {
		byte[] result;
		// Takes the most recently returned buffer first. When the pool is empty, a new array of
		// socketBufferSize bytes is allocated, which is 65536 when no socketBufferSize option is
		// given. A pooled buffer is returned as it is, whatever its length.
		int i = readerBufferPool.size();
		if (i > 0) {
			result = (byte[])readerBufferPool.remove(i-1);
		} else {
			result = new byte[socketBufferSize];
		}
		return result;
	}

}
