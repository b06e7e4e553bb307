package com.brabelia.jdbc.base;

/**
 * Translates the JDBC escape clauses of a statement into the SQL of a database; each driver has
 * its own subclass.
 */
public abstract class BaseEscapeTranslator {
}
