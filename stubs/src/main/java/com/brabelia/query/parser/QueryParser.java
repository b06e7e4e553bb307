/*
 * STAND-IN. Part of the stand-in for the product's SQL parser and resolver, which can't be had
 * here: it tells only a command's type from its first words, and the group that an insert, update
 * or delete writes to.
 */
package com.brabelia.query.parser;

import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.query.sql.lang.Command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the text of one command.
 */
public class QueryParser {

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s.*"); //$NON-NLS-1$
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*(insert\\s+into|update|delete\\s+from)\\s+([\\w.\"]+).*"); //$NON-NLS-1$

    public Command parseCommand(String sql) throws QueryParserException {
        if (sql != null && SELECT.matcher(sql).matches()) {
            return new Command(Command.TYPE_QUERY, null);
        }
        Matcher m = sql == null ? null : UPDATE.matcher(sql);
        if (m == null || !m.matches()) {
            throw new QueryParserException("Unable to parse: " + sql); //$NON-NLS-1$
        }
        String verb = m.group(1).toLowerCase();
        int type = verb.startsWith("insert") ? Command.TYPE_INSERT : verb.startsWith("update") ? Command.TYPE_UPDATE : Command.TYPE_DELETE; //$NON-NLS-1$ //$NON-NLS-2$
        return new Command(type, m.group(2).replace("\"", "")); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
