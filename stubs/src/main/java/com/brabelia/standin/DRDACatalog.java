/*
 * STAND-IN. Part of the stand-in database server (see StandInServer and DRDAProtocol): the
 * answers of the SYSIBM catalog procedures, in the shapes a DB2 for iSeries server gives them,
 * computed from the H2 database's own catalog.
 */
package com.brabelia.standin;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * SYSIBM.SQLTABLES (with GETSCHEMAS=1 in its options: the schemas), SQLCOLUMNS and
 * SQLPRIMARYKEYS. Schema names are padded to DB2's CHAR(8); a column holding bytes is typed by
 * its character name with CCSID 65535, and its nullability is a letter, Y or N.
 */
class DRDACatalog {

    private static final String GET_SCHEMAS = "GETSCHEMAS=1"; //$NON-NLS-1$
    private static final int SCHEMA_WIDTH = 8;
    private static final int CHARACTER_CCSID = 1208;
    private static final int BIT_DATA_CCSID = 65535;

    private static final String[] TABLE_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    /** The columns of SQLCOLUMNS, and the SQL type of each when it is not VARCHAR. */
    private static final String[] COLUMN_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "CCSID"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    private static final List COLUMN_SMALLINTS = Arrays.asList(new Integer[] {5, 9, 10, 14, 15, 22});
    private static final List COLUMN_INTEGERS = Arrays.asList(new Integer[] {7, 8, 16, 17, 23});
    private static final String[] KEY_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    /**
     * Returns the result set of a catalog procedure for its arguments; the schemas' catalog is
     * the database the client logged in to.
     */
    static ResultSet call(DatabaseMetaData md, String database, String procedure, String[] args) throws SQLException {
        if (procedure.equals("SQLCOLUMNS")) { //$NON-NLS-1$
            return getColumns(md.getColumns(null, args[1], args[2], args[3]));
        }
        if (procedure.equals("SQLPRIMARYKEYS")) { //$NON-NLS-1$
            SimpleResultSet result = create(KEY_COLUMNS, Arrays.asList(new Integer[] {5}), null);
            ResultSet rs = md.getPrimaryKeys(null, args[1], args[2]);
            while (rs.next()) {
                result.addRow(new Object[] {null, pad(rs.getString(2)), rs.getString(3), rs.getString(4), Integer.valueOf(rs.getShort(5)), rs.getString(6)});
            }
            return result;
        }
        if (args.length > 4 && args[4] != null && args[4].indexOf(GET_SCHEMAS) >= 0) {
            SimpleResultSet result = create(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, null, null); //$NON-NLS-1$ //$NON-NLS-2$
            ResultSet rs = md.getSchemas(null, args[1]);
            while (rs.next()) {
                result.addRow(new Object[] {pad(rs.getString(1)), database});
            }
            return result;
        }
        SimpleResultSet result = create(TABLE_COLUMNS, null, null);
        ResultSet rs = md.getTables(null, args[1], args[2], null);
        while (rs.next()) {
            String type = rs.getString(4).equals("BASE TABLE") ? "TABLE" : rs.getString(4); //$NON-NLS-1$ //$NON-NLS-2$
            if (args[3] == null || args[3].indexOf('\'' + type + '\'') >= 0) {
                result.addRow(new Object[] {null, pad(rs.getString(2)), rs.getString(3), type, rs.getString(5), null, null, null, null, null});
            }
        }
        return result;
    }

    private static SimpleResultSet getColumns(ResultSet rs) throws SQLException {
        SimpleResultSet result = create(COLUMN_COLUMNS, COLUMN_SMALLINTS, COLUMN_INTEGERS);
        while (rs.next()) {
            int type = rs.getInt(5);
            int size = DRDAProtocol.getPrecision(type, rs.getInt(7));
            boolean isBitData = type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
            boolean isCharacter = type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB;
            result.addRow(new Object[] {null, pad(rs.getString(2)), rs.getString(3), rs.getString(4), Integer.valueOf(type),
                DRDAProtocol.getDB2Type(type, true), Integer.valueOf(size), null, rs.getObject(9) == null ? null : Integer.valueOf(rs.getInt(9)),
                rs.getObject(10) == null ? null : Integer.valueOf(size == rs.getInt(7) ? rs.getInt(10) : 10), rs.getInt(11) == DatabaseMetaData.columnNoNulls ? "N" : "Y", //$NON-NLS-1$ //$NON-NLS-2$
                rs.getString(12), rs.getString(13), Integer.valueOf(type), null, rs.getObject(16) == null ? null : Integer.valueOf(rs.getInt(16)),
                Integer.valueOf(rs.getInt(17)), rs.getString(18), null, null, null, null,
                Integer.valueOf(isBitData ? BIT_DATA_CCSID : isCharacter ? CHARACTER_CCSID : 0)});
        }
        return result;
    }

    private static SimpleResultSet create(String[] names, List smallints, List integers) {
        SimpleResultSet result = new SimpleResultSet();
        for (int i = 0; i < names.length; i++) {
            Integer column = Integer.valueOf(i + 1);
            if (smallints != null && smallints.contains(column)) {
                result.addColumn(names[i], Types.SMALLINT, 5, 0);
            } else if (integers != null && integers.contains(column)) {
                result.addColumn(names[i], Types.INTEGER, 10, 0);
            } else {
                result.addColumn(names[i], Types.VARCHAR, 128, 0);
            }
        }
        return result;
    }

    private static String pad(String schema) {
        StringBuffer s = new StringBuffer(schema);
        while (s.length() < SCHEMA_WIDTH) {
            s.append(' ');
        }
        return s.toString();
    }
}
