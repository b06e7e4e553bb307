/*
 * STAND-IN. Part of the stand-in for the product's SQL parser and resolver, which can't be had
 * here: command text that is still to be parsed.
 */
package com.brabelia.query.sql.lang;

/**
 * The text of a command, as the client sent it.
 */
public class SQLQuery extends Command {

    private final String query;

    public SQLQuery(String query) {
        super(TYPE_SQL, null);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
