/*
 * Keeps the Informix connection and its metadata together for escape translation; it declares no
 * translation methods of its own.
 */
package com.brabelia.jdbc.informix;

import com.brabelia.jdbc.base.BaseEscapeTranslator;

/**
 * Translates JDBC escape clauses into Informix SQL for a connection.
 */
public class InformixEscapeTranslator extends BaseEscapeTranslator {

    InformixImplConnection implConnection;
    InformixImplDatabaseMetaData databaseMetaData;

    /**
     * Both arguments are stored as given, with no null check.
     */
    public InformixEscapeTranslator(InformixImplConnection implConnection, InformixImplDatabaseMetaData databaseMetaData) {
        this.implConnection = implConnection;
        this.databaseMetaData = databaseMetaData;
    }
}
