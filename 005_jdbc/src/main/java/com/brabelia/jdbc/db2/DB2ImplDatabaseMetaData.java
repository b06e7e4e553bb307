package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseImplDatabaseMetaData;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseSQL;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The DB2-specific part of a connection's metadata: the catalog result sets come from the
 * server's SYSIBM catalog procedures, and the result set rewrites their values into JDBC's by the
 * code each statement is marked with.
 */
public class DB2ImplDatabaseMetaData extends BaseImplDatabaseMetaData {

    /**
     * The LIKE wildcard that matches any string; it stands in for a null pattern.
     */
    private static final String ALL = "%"; //$NON-NLS-1$

    private DB2ImplConnection implConn;

    public DB2ImplDatabaseMetaData(DB2ImplConnection implConn) {
        this.implConn = implConn;
    }

    /**
     * The user the connection logged in as.
     */
    public String getUserName() throws SQLException {
        return implConn.user;
    }

    public BaseImplResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        String typeList = null;
        if (types != null) {
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < types.length; i++) {
                // Each type is quoted and the list is comma-separated, so {"TABLE","VIEW"} gives
                // 'TABLE','VIEW'. An empty array gives an empty string, and null types pass null.
                list.append(i == 0 ? "'" : ",'").append(types[i]).append('\''); //$NON-NLS-1$ //$NON-NLS-2$
            }
            typeList = list.toString();
        }
        // The fifth argument is null here; getSchemas passes GETSCHEMAS=1 in the same place.
        return call(1, "SQLTABLES", new String[] {catalog, pattern(schemaPattern), pattern(tableNamePattern), typeList, null}); //$NON-NLS-1$
    }

    public BaseImplResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return call(2, "SQLCOLUMNS", new String[] {catalog, pattern(schemaPattern), pattern(tableNamePattern), pattern(columnNamePattern), null}); //$NON-NLS-1$
    }

    public BaseImplResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // Schema and table are sent as given, without the % substitution that the pattern
        // arguments get.
        return call(9, "SQLPRIMARYKEYS", new String[] {catalog, schema, table, null}); //$NON-NLS-1$
    }

    public BaseImplResultSet getSchemas() throws SQLException {
        return call(15, "SQLTABLES", new String[] {null, ALL, null, null, "GETSCHEMAS=1"}); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String pattern(String pattern) {
        return pattern == null ? ALL : pattern;
    }

    /**
     * Calls a catalog procedure with the given arguments and returns its result set, marked with
     * the code of the rewrites it gets.
     */
    private BaseImplResultSet call(int code, String procedure, String[] arguments) throws SQLException {
        StringBuffer sql = new StringBuffer("CALL SYSIBM.").append(procedure).append('('); //$NON-NLS-1$
        for (int i = 0; i < arguments.length; i++) {
            // One marker per argument, so five arguments give CALL SYSIBM.SQLTABLES(?,?,?,?,?).
            sql.append(i == 0 ? "?" : ",?"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        DB2ImplStatement implStmt = (DB2ImplStatement)implConn.createImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // With no user statement around it, the metadata call's warnings go to the connection's
        // chain.
        implStmt.setup(implConn, implConn.warnings);
        // The code marks the statement so that its result set gets the rewrites of this call.
        implStmt.databaseMetaDataResultSet = code;
        implStmt.setParameters(arguments);
        // A null translator is passed, since the CALL text is built here.
        implStmt.setSQL(new BaseSQL(sql.append(')').toString(), 0, implConn.quotingChar, implConn.intoIsOptional, null, implConn.exceptions));
        implStmt.execute();
        // As in BaseStatement.getMoreResults, the result type is read before the result set is
        // taken.
        implStmt.getNextResultType();
        return implStmt.getNextResultSet();
    }
}
