/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * DB2 type names and their JDBC types.
 */
public class DRDAUtil {

    private static final Map TYPES = new HashMap();

    static {
        Object[] types = {
            "CHAR", Types.CHAR, "CHARACTER", Types.CHAR, "VARCHAR", Types.VARCHAR, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "LONG VARCHAR", Types.LONGVARCHAR, "CHAR() FOR BIT DATA", Types.BINARY, //$NON-NLS-1$ //$NON-NLS-2$
            "VARCHAR() FOR BIT DATA", Types.VARBINARY, "LONG VARCHAR() FOR BIT DATA", Types.LONGVARBINARY, //$NON-NLS-1$ //$NON-NLS-2$
            "GRAPHIC", Types.CHAR, "VARGRAPHIC", Types.VARCHAR, "LONG VARGRAPHIC", Types.LONGVARCHAR, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "SMALLINT", Types.SMALLINT, "INTEGER", Types.INTEGER, "INT", Types.INTEGER, "BIGINT", Types.BIGINT, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "DECIMAL", Types.DECIMAL, "NUMERIC", Types.NUMERIC, "DECFLOAT", Types.DECIMAL, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "REAL", Types.REAL, "DOUBLE", Types.DOUBLE, "FLOAT", Types.DOUBLE, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "DATE", Types.DATE, "TIME", Types.TIME, "TIMESTAMP", Types.TIMESTAMP, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "BLOB", Types.BLOB, "CLOB", Types.CLOB, "DBCLOB", Types.CLOB, "BOOLEAN", Types.BOOLEAN, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "ROWID", Types.VARBINARY, "DATALINK", Types.DATALINK, //$NON-NLS-1$ //$NON-NLS-2$
        };
        for (int i = 0; i < types.length; i += 2) {
            TYPES.put(types[i], types[i + 1]);
        }
    }

    private DRDACommunication comm;

    public DRDAUtil(DRDACommunication comm) {
        this.comm = comm;
    }

    /**
     * Returns the JDBC type of a DB2 type name, Types.OTHER for a name not known.
     */
    public Integer DB2ToJdbcTypeName(String typeName) {
        Integer type = (Integer)TYPES.get(typeName.trim().toUpperCase(Locale.ENGLISH));
        return type == null ? Integer.valueOf(Types.OTHER) : type;
    }
}
