package com.brabelia.query.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The words of the query language that can't be used as plain names: keywords of its statements
 * and clauses, and the names of its types and aggregate functions.
 */
public final class ReservedWords {

    /**
     * Every entry is upper case because isReservedWord upper-cases its argument before the lookup;
     * a word added in lower case would never match. The set is not changed after it is built.
     * Besides statement keywords it holds type names such as STRING and BIGDECIMAL and aggregate
     * names such as AVG and COUNT, so a column named "count" also counts as reserved.
     */
    private static final Set WORDS = new HashSet(Arrays.asList(new String[] {
        "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AVG", "BEGIN", "BETWEEN", "BIGDECIMAL", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "BIGINTEGER", "BLOB", "BOOLEAN", "BOTH", "BREAK", "BY", "BYTE", "CASE", "CAST", "CHAR", "CLOB", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "CONTINUE", "CONVERT", "COUNT", "CREATE", "CRITERIA", "CROSS", "DATE", "DECLARE", "DELETE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
        "DESC", "DISTINCT", "DOUBLE", "DROP", "ELSE", "END", "ERROR", "ESCAPE", "EXCEPT", "EXEC", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        "EXECUTE", "EXISTS", "FALSE", "FLOAT", "FOR", "FROM", "FULL", "GROUP", "HAVING", "IF", "IN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "INNER", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "LONG", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        "LOOP", "MAX", "MIN", "NOT", "NULL", "OBJECT", "ON", "OPTION", "OR", "ORDER", "OUTER", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "PROCEDURE", "RIGHT", "SELECT", "SET", "SHORT", "SOME", "STRING", "SUM", "TABLE", "THEN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        "TIME", "TIMESTAMP", "TO", "TRUE", "UNION", "UNKNOWN", "UPDATE", "USING", "VALUES", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
        "VIRTUAL", "WHEN", "WHERE", "WHILE", "WITH" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }));

    /**
     * No instances: the class has only static members.
     */
    private ReservedWords() {
    }

    /**
     * @return true if <code>word</code>, in any case, is a reserved word; false for null
     */
    public static boolean isReservedWord( String word ) {
        // Any case matches, so "select" and "Select" both give true; null gives false instead of
        // throwing.
        return word != null && WORDS.contains(word.toUpperCase());
    }
}
