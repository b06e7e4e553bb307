package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseEscapeTranslator;

/**
 * Translates JDBC escape clauses into Sybase SQL for a connection.
 */
public class SybaseEscapeTranslator extends BaseEscapeTranslator {

    /**
     * The metadata of the connection this translator serves, set once by the constructor.
     */
    SybaseImplDatabaseMetaData databaseMetaData;

    public SybaseEscapeTranslator(SybaseImplDatabaseMetaData databaseMetaData) {
        this.databaseMetaData = databaseMetaData;
    }
}
