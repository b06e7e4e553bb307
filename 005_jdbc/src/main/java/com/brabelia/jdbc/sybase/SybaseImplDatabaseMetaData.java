/*
 * Keeps the SybaseImplConnection it was made for in a package-visible field, set once by the
 * constructor; all else is inherited.
 */
package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseImplDatabaseMetaData;

/**
 * The Sybase-specific part of a connection's metadata.
 */
public class SybaseImplDatabaseMetaData extends BaseImplDatabaseMetaData {

    SybaseImplConnection implConnection;

    public SybaseImplDatabaseMetaData(SybaseImplConnection implConnection) {
        this.implConnection = implConnection;
    }
}
