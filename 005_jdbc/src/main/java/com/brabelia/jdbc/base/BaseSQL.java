package com.brabelia.jdbc.base;

/**
 * The SQL text of a statement, as it is sent to the server.
 */
public class BaseSQL {

    private String sql;

    /**
     * @param sql the statement's text
     * @param flags unused here
     * @param quotingChar the character that quotes literals in the database's SQL
     * @param intoIsOptional whether the database allows INSERT without INTO
     * @param translator the escape translator of the connection, or null
     * @param exceptions the exceptions of the component
     */
    public BaseSQL(String sql, int flags, char quotingChar, boolean intoIsOptional, BaseEscapeTranslator translator, BaseExceptions exceptions) {
        // Only the text is kept, and getSQL returns it exactly as given.
        this.sql = sql;
    }

    public String getSQL() {
        return sql;
    }
}
