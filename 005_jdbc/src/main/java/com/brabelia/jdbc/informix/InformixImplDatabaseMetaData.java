package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseImplDatabaseMetaData;

/**
 * The Informix-specific part of a connection's metadata.
 */
public class InformixImplDatabaseMetaData extends BaseImplDatabaseMetaData {
}
