package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseLocalMessages;

/**
 *
 *  Error numbers are unique by component only and should be between 7000 and 7999.
 */
public class InformixLocalMessages extends BaseLocalMessages {

	/** {0} is the name of the data type. */
	public static final int UNSUPPORTED_TYPE_WITH_NAME			= 7001;
	/** {0} is the java.sql.Connection isolation level. */
	public static final int UNSUPPORTED_ISOLATION				= 7002;
	/** {0} is the name of the connection property. */
	public static final int REQUIRED_PROPERTY					= 7003;
}
