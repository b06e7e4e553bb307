package com.brabelia.common.jdbc;

/**
 * The kind of database a connection reaches, told by its product name.
 */
public class JDBCPlatform {

    private final String productName;

    public JDBCPlatform(String productName) {
        // Lower-cased once so the checks match any case. A null name matches no platform.
        this.productName = productName == null ? "" : productName.toLowerCase(); //$NON-NLS-1$
    }

    public boolean isDerby() {
        return productName.indexOf("derby") >= 0; //$NON-NLS-1$
    }

    public boolean isDB2() {
        return productName.indexOf("db2") >= 0; //$NON-NLS-1$
    }

    public boolean isOracle() {
        return productName.indexOf("oracle") >= 0; //$NON-NLS-1$
    }

    public boolean isMSSQL() {
        // The checks look for substrings, so more than one can be true for the same name.
        return productName.indexOf("microsoft") >= 0; //$NON-NLS-1$
    }

    public boolean isSybase() {
        return productName.indexOf("sybase") >= 0 || productName.indexOf("adaptive server") >= 0; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isMYSQL() {
        return productName.indexOf("mysql") >= 0 || productName.indexOf("mariadb") >= 0; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
