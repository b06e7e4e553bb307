package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseEscapeTranslator;

/**
 * Translates JDBC escape clauses into DB2 SQL for a connection.
 */
public class DB2EscapeTranslator extends BaseEscapeTranslator {

    DB2ImplConnection implConn;

    /**
     * Each translator is tied to the one impl connection it was made for.
     */
    public DB2EscapeTranslator(DB2ImplConnection implConn) {
        this.implConn = implConn;
    }
}
