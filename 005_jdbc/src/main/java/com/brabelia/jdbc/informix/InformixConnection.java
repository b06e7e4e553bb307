/*
 * Builds Informix connections on top of BaseConnection. getImplPropertyInfo declares the
 * connection properties, and createImplConnection creates the InformixImplConnection together with
 * its InformixImplDatabaseMetaData. createImplDatabaseMetaData, createEscapeTranslator and
 * getCommunication all use those two fields, so createImplConnection must run first; until then
 * both fields are null.
 */
package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseConnection;
import com.brabelia.jdbc.base.BaseConnectionProperties;
import com.brabelia.jdbc.base.BaseDriverPropertyInfos;
import com.brabelia.jdbc.base.BaseEscapeTranslator;
import com.brabelia.jdbc.base.BaseImplConnection;
import com.brabelia.jdbc.base.BaseImplDatabaseMetaData;
import com.brabelia.jdbc.informix.sqli.InformixSQLICommunication;

import java.sql.SQLException;

/**
 * An InformixConnection is an implementation of the
 * java.sql.Connection JDBC interface that can be used
 * to connect to servers that use the Informix network protocol.
 */
public class InformixConnection extends BaseConnection {
    private static String footprint = "$Revision:   3.7.1.0  $";

	InformixImplConnection implConnection = null;
	InformixImplDatabaseMetaData databaseMetaData = null;

	/**
	 * Each entry gives a name, description, default value, allowed values and a flag that is true
	 * only for user, password and informixServer; dbdate defaults to Y4MD- and alone has a fixed
	 * list of choices.
	 */
	protected void getImplPropertyInfo(BaseDriverPropertyInfos props) {
		props.put(
			"serverName",
			"Database Server Host Name",
			"",
			null,
			false);
		props.put(
			"portNumber",
			"Database Server Port Number",
			"",
			null,
			false);
		props.put(
			"user",
			"Login ID",
			"",
			null,
			true);
		props.put(
			"password",
			"Login Password",
			"",
			null,
			true);
		props.put(
			"informixServer",
			"Informix Server Name",
			"",
			null,
			true);
		props.put(
			"databaseName",
			"Database Name",
			"",
			null,
			false);
		props.put(
			"codePageOverride",
			"Code Page Override",
			"",
			null,
			false);
		props.put(
			"dbdate",
			"DBDATE Environment Variable",
			"Y4MD-",
			new String[] {
				"",
				"DMY2",
				"DMY2-",
				"DMY2.",
				"DMY2/",
				"DMY4",
				"DMY4-",
				"DMY4.",
				"DMY4/",
				"MDY2",
				"MDY2-",
				"MDY2.",
				"MDY2/",
				"MDY4",
				"MDY4-",
				"MDY4.",
				"MDY4/",
				"Y4DM",
				"Y4DM-",
				"Y4DM.",
				"Y4DM/",
				"Y4MD",
				"Y4MD-",
				"Y4MD.",
				"Y4MD/",
				"Y2DM",
				"Y2DM-",
				"Y2DM.",
				"Y2DM/",
				"Y2MD",
				"Y2MD-",
				"Y2MD.",
				"Y2MD/" },
			false);
		props.put(
			"useDelimitedIdentifier",
			"Use Delimited Identifier",
			"true",
			null,
			false);
		props.put(
			"fetchBufferSize",
			"Fetch Buffer Size",
			"4096",
			null,
			false);
	}

	/**
	 * The metadata object is created here rather than in createImplDatabaseMetaData, so every
	 * later call shares this one instance.
	 */
	protected BaseImplConnection createImplConnection(BaseConnectionProperties connProps) {
		implConnection = new InformixImplConnection(this);
		databaseMetaData = new InformixImplDatabaseMetaData();
		return implConnection;
	}

	public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties connProps)
		throws SQLException {
		return databaseMetaData;
	}

	public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
		return new InformixEscapeTranslator(implConnection, databaseMetaData);
	}

	/**
	 * Hands out the SQLI channel held by the implementation connection.
	 */
	public InformixSQLICommunication getCommunication() {
		return implConnection.comm;
	}
}
