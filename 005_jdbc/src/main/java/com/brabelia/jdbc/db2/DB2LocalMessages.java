package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseLocalMessages;

/**
 * The DB2 driver's messages; their texts are in the bundle "messages" of this package.
 * Error numbers are unique by component only and are between 7000 and 7999.
 */
public class DB2LocalMessages extends BaseLocalMessages {
}
