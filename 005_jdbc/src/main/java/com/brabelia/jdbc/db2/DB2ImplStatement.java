package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseImplStatement;
import com.brabelia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.brabelia.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.brabelia.jdbc.db2.drda.DRDAPkgNamCsn;
import com.brabelia.jdbc.db2.drda.DRDAStatementRequest;

import java.sql.SQLException;
import java.util.Locale;

/**
 * The DB2-specific part of a statement. It runs in a section of the package of the connection's
 * isolation level: a query, or a call, opens a cursor there that its result set reads; another
 * statement gives its count of rows, and in auto-commit mode the server commits after it.
 */
public class DB2ImplStatement extends BaseImplStatement {

    /**
     * The statement never keeps the result set type and concurrency given to the constructor.
     */
    public DB2ImplConnection implConn;
    /** Set for the statements that set a special register (SET CLIENT ...): they never commit. */
    public boolean settingSpecialRegister;
    public boolean isCursorSelect;
    public boolean isStoredProc;
    public DRDAPkgNamCsn packageConsistencyToken;
    public DRDAStatementRequest request;
    public DB2ImplResultSet resultSet;
    public DB2ImplResultSet[] resultSetArray;

    private DRDAByteOrderedDataReader reader;
    private DRDAByteOrderedDataWriter writer;
    private boolean holdCursor;
    private String addToCreateTable;
    private String[] parameters;
    private int rowsAffected;
    /** The isolation level of the package that the statement's section is in. */
    private int sectionIsolation;

    public DB2ImplStatement(DB2ImplConnection implConn, int resultSetType, int resultSetConcurrency, BaseExceptions exceptions) {
        this.implConn = implConn;
        this.exceptions = exceptions;
    }

    /**
     * hold must not be null, as it is unboxed.
     */
    public void setCursorHoldability(Boolean hold) {
        holdCursor = hold.booleanValue();
    }

    /**
     * Sets the text added to the end of each CREATE TABLE statement (null: none).
     */
    public void setAddToCreateTable(String addToCreateTable) {
        this.addToCreateTable = addToCreateTable;
    }

    public void setReader(DRDAByteOrderedDataReader reader) {
        this.reader = reader;
    }

    public void setWriter(DRDAByteOrderedDataWriter writer) {
        this.writer = writer;
    }

    /**
     * Sets the values of the statement's parameter markers, as strings (null: no parameters).
     */
    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    public boolean isParameterSetsEmpty() {
        return parameters == null;
    }

    public void execute() throws SQLException {
        // The cursor of the previous run is closed before the statement runs again.
        closeResultSet();
        String text = sql.getSQL().trim();
        // The verb is the first word, ended by white space or '('; e.g. "VALUES(1)" gives VALUES.
        // The English locale keeps the upper-casing independent of the default locale.
        String verb = text.split("[\\s(]", 2)[0].toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
        // These verbs open a cursor, as a query does.
        isCursorSelect = verb.equals("SELECT") || verb.equals("WITH") || verb.equals("VALUES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        isStoredProc = verb.equals("CALL"); //$NON-NLS-1$
        // The text is added only to statements that start with CREATE TABLE, in any case.
        if (addToCreateTable != null && addToCreateTable.length() > 0 && text.toUpperCase(Locale.ENGLISH).matches("CREATE\\s+TABLE\\s.*")) { //$NON-NLS-1$
            text = text + ' ' + addToCreateTable;
        }
        // A section belongs to the package of one isolation level. If the connection's level
        // changed since the section was taken, it is freed and one is taken in the package of the
        // new level.
        if (packageConsistencyToken != null && sectionIsolation != implConn.transactionIsolationLevel) {
            implConn.comm.packageManager.freeThisSectionNumber(packageConsistencyToken);
            packageConsistencyToken = null;
        }
        // A section number of 0 stands for no section.
        if (packageConsistencyToken == null || packageConsistencyToken.sectionNumber == 0) {
            packageConsistencyToken = implConn.comm.packageManager.getPackageSection(implConn.transactionIsolationLevel);
            sectionIsolation = implConn.transactionIsolationLevel;
        }
        request = new DRDAStatementRequest(implConn, implConn.comm, reader, writer, packageConsistencyToken);
        request.isCursorHeldOpen = holdCursor;
        request.isStoredProcedure = isStoredProc;
        // A commit is chained only in auto-commit mode, and only to statements that leave no
        // cursor open for a result set; SET CLIENT statements never commit.
        request.chainCommit = implConn.inAutoCommit && !isCursorSelect && !isStoredProc && !settingSpecialRegister;
        request.setStatement(text, parameters, implConn.queryBlockSize);
        request.submitRequest();
        request.processReply(warnings);
        // Column descriptions in the reply mean a cursor was opened; otherwise the reply holds a
        // count of rows.
        if (request.columnDescriptions != null) {
            resultSet = new DB2ImplResultSet(request, implConn.comm);
            resultSet.setImplStatement(this);
            resultSet.setWarnings(warnings);
            nextResultType = RESULT_SET;
        } else {
            rowsAffected = request.rowsAffected;
            nextResultType = ROW_COUNT;
        }
    }

    public BaseImplResultSet getNextResultSet() throws SQLException {
        return resultSet;
    }

    public int getRowsAffected() throws SQLException {
        return rowsAffected;
    }

    /**
     * Closes the cursor of the last query, if it is open, frees the statement's section and
     * leaves the connection's statements.
     */
    public void close() throws SQLException {
        closeResultSet();
        // A null token is ignored, so closing twice frees the section once.
        implConn.comm.packageManager.freeThisSectionNumber(packageConsistencyToken);
        packageConsistencyToken = null;
        implConn.implStatements.remove(this);
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }
}
