package com.brabelia.jdbc.base;

/**
 * The database-specific part of a connection's metadata; each driver has its own subclass.
 */
public abstract class BaseImplDatabaseMetaData {
}
