/*
 * Adapts a row stream read over the DRDA connection to the base result-set contract. The
 * constructors build or share a DRDAResultSetRequest that holds the reader, the column
 * descriptions and the cursor flags, and fetchAtPosition and getData pull rows and column values
 * through it. For result sets produced by database-metadata calls, getData edits values by
 * result-set kind and column: it trims names, substitutes the database name, expands type names
 * and translates server codes into java.sql.Types and DatabaseMetaData constants. close drains the
 * reply, then either closes the server query or commits, and also closes the owning catalog
 * statement. makeResultSetCached points the request at a buffered reply, and the Blob and Clob
 * read/write methods copy LOB contents to and from a RandomAccessFile in a length-prefixed layout.
 */
package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseImplBlob;
import com.brabelia.jdbc.base.BaseImplClob;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseParameters;
import com.brabelia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.brabelia.jdbc.db2.drda.DRDACommunication;
import com.brabelia.jdbc.db2.drda.DRDAPkgNamCsn;
import com.brabelia.jdbc.db2.drda.DRDAResultSetRequest;
import com.brabelia.jdbc.db2.drda.DRDAStatementRequest;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilPagedTempBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Result set whose row state lives in the request field. isClosed gates every method that talks to
 * the server, and comm supplies the connection, the server identification flags and the exception
 * mapping used throughout.
 */
public class DB2ImplResultSet extends BaseImplResultSet {
    private static String footprint="$Revision:   3.68.1.7  $";
    //---------------------------------------------------------------------
    // Member variables
    //---------------------------------------------------------------------
    DRDAResultSetRequest request;
    /**
     * Placeholder returned for catalog columns that are reported as NULL. getData creates it on
     * first use and hands the same instance to every later caller.
     */
    BaseData nullBaseData;
    boolean isClosed;
    DRDACommunication comm;
    /**
     * Set to true only by makeResultSetCached.
     */
    boolean isCachedResultSet;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------
    public DB2ImplResultSet(DRDAResultSetRequest request, DRDACommunication comm)
            throws SQLException {
        // Uses the given request as it is, so this result set reads from whatever reader and
        // cursor state that request already holds.
        this.request = request;
        isClosed = false;
        isCachedResultSet = false;
        this.comm = comm;
    }

    public DB2ImplResultSet(DRDAStatementRequest stmtRequest,
                            DRDACommunication comm)
            throws SQLException {
        // Builds a new result-set request over the statement's own connection, communication,
        // reader and writer, so row reading continues in the same reply stream the statement was
        // reading.
        request = new DRDAResultSetRequest(stmtRequest.implConn,
                                           stmtRequest.comm,
                                           stmtRequest.reader,
                                           stmtRequest.writer,
                                           stmtRequest.packageConsistencyToken);


        // Carries over the column and parameter descriptions and the LOB settings, so the new
        // request describes the same columns the statement prepared.
        request.columnDescriptions = stmtRequest.columnDescriptions;
        request.parameterDescriptions = stmtRequest.parameterDescriptions;
        request.chainCommit = stmtRequest.chainCommit;
        request.lobLocParam = stmtRequest.lobLocParam;
        request.useOUTOVRlob = stmtRequest.useOUTOVRlob;

        // Carries over cursor and reply-progress state. close relies on isCursorOpen to decide
        // whether a close-query request must be sent, and fetchAtPosition later narrows
        // processingQRYDTA.
        request.isCursorOpen = stmtRequest.isCursorOpen;
        request.isCursorHeldOpen = stmtRequest.isCursorHeldOpen;
        request.isStoredProcedure = stmtRequest.isStoredProcedure;
        request.moreData = stmtRequest.moreData;
        request.hasClobColumns = stmtRequest.hasClobColumns;
        request.hasLobCols = stmtRequest.hasLobCols;
        request.processingQRYDTA = stmtRequest.processingQRYDTA;
        request.lastLobColumnNum = stmtRequest.lastLobColumnNum;

        isClosed = false;
        isCachedResultSet = false;
        this.comm = comm;

    }


    /**
     * Creates a result set that starts closed and has no request. close then does nothing except
     * set the flag again, and fetchAtPosition returns false.
     */
    public DB2ImplResultSet() throws SQLException {
        isClosed = true;
    }




    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------
    public void close() throws SQLException {
        // The shutdown steps run only while isClosed is false, so a second call only sets the flag
        // again. A UtilException raised on the way is mapped to an SQLException through
        // comm.exceptions; if it is thrown before the flag assignment, isClosed stays false.
        try {
            // Captured before isClosed is set below, so the catalog statement is closed only by
            // the call that actually moved this result set from open to closed.
            boolean wasOpen = !isClosed;
            if (!isClosed) {
                // Unread rows are skipped first, so the following checks see the reader positioned
                // after the row data.
                request.discardRemainingRows();
                // If reply data remains after the rows, it is processed now into warnings.
                // Previously recorded exceptions on the request are cleared first.
                if (!request.reader.atEndOfReply()) {
                    request.clearExceptions();
                    request.processReply(warnings);
                }
                // Process any outstanding SQLAM6LOB data
                else if ( comm.allowsLobStreamingAtSQLAM6  &&  request.SQLAM6LOBReader != null ) {
                    // The main reader is swapped for the separate LOB reader so that processReply
                    // consumes the outstanding LOB reply. The finally block restores the main
                    // reader even on failure, because the empty call further down must act on the
                    // main reader.
                    DRDAByteOrderedDataReader hold = request.reader;
                    try {
                        request.reader = request.SQLAM6LOBReader;
                        // The reply is processed only when three things hold: the current packet
                        // has been read to its end, no extended packet is partly depacketized, and
                        // the reply still has data. For example, a packet of 200 bytes with 200
                        // read qualifies, while one with 150 read does not.
                        if ( request.reader.currentPacketLength == request.reader.numBytesReadFromCurrentPacket  &&
                             ! request.reader.depacketizingExtendedPacket  &&
                             ! request.reader.atEndOfReply()
                        ) {
                            request.processMode = 2;
                            request.processReply(warnings);
                        }
                    } finally {
                        request.reader = hold;
                    }
                }
                // An open cursor is closed on the server by a close-query request. The request is
                // submitted and its reply is read before moving on.
                if (request.isCursorOpen) {
                    // For serverType 9 with an owning statement, the close is skipped when the
                    // statement holds more than one result set, which leaves the query open. A
                    // null or single-entry resultSetArray lets the close proceed.
                    if (comm.serverType == 9  &&
                        implStatement != null) {
                        // With multiple result sets the query is not closed here
                        if (((DB2ImplStatement)
                                            implStatement).resultSetArray ==
                            null ||
                            ((DB2ImplStatement)
                                                    implStatement).resultSetArray.length <=
                            1) {
                            request.closeQuery(warnings);
                            request.submitRequest();
                            request.processReply(warnings);
                            // Runs only in auto-commit inside a local transaction. The other close
                            // path below applies the same check.
                            if (comm.implConn.inAutoCommit &&
                                comm.implConn.inLocalTransaction) {
                                comm.implConn.comm.packageManager.updatePackageSections();
                            }
                        }
                    } else {
                        request.closeQuery(warnings);
                        request.submitRequest();
                        request.processReply(warnings);
                        if (comm.implConn.inAutoCommit &&
                            comm.implConn.inLocalTransaction) {

                            comm.implConn.comm.packageManager.updatePackageSections();
                        }
                    }

                } else if (comm.implConn.autoCommitResults &&
                           comm.implConn.inAutoCommit &&
                           comm.implConn.inLocalTransaction &&
                           (implStatement == null ||
                            ((DB2ImplStatement) implStatement).resultSetArray ==
                            null ||
                            ((DB2ImplStatement)
                                                   implStatement).resultSetArray.length <=
                            1)) {
                    comm.implConn.commitTransaction();
                }
                // Clears the main reader once all reply processing above is done. The step is
                // skipped when the reader is null.
                if (request.reader != null) {
                    request.reader.empty();
                }
                // The LOB reader is closed last, after any use of it in the swap above.
                if ( request.SQLAM6LOBReader != null )  request.SQLAM6LOBReader.close();
            }
            isClosed = true;
            // A catalog call's statement is closed with its result set.
            if (wasOpen && implStatement != null && implStatement.databaseMetaDataResultSet != 0) {
                implStatement.close();
            }
        } catch (UtilException uException) {
            throw comm.exceptions.getException(uException);
        }
    }

    public boolean fetchAtPosition(int positionCode) throws SQLException {

        // A closed result set returns false without touching the request.
        if (isClosed) {
            return false;
        }

	    // Cleared before each fetch so that a warning flag left by the previous row does not carry
	    // over.
	    request.hasWarnings = false;
	
        if (request.getNextRow(warnings)) {
	        return true;
	    }
    
        // When no row is returned, processingQRYDTA stays true only if the current packet still
        // has unread bytes. For example, a packet length of 500 with 320 read keeps it, while 500
        // of 500 clears it. This assignment can never turn it from false to true.
        request.processingQRYDTA = request.processingQRYDTA
                && request.reader.currentPacketLength > request.reader.numBytesReadFromCurrentPacket;
        return false;
    }

    /**
     * Values come from request.getColumnBaseDataObject. Ordinary result sets get them untouched;
     * for catalog result sets the switch below edits the returned object in place before returning
     * it.
     */
    public BaseData getData(int columnIndex, int maxLength)
            throws SQLException {

        // Values of database metadata result sets are adjusted below
        if (implStatement != null &&
            implStatement.databaseMetaDataResultSet != 0) {
            // The shared null placeholder is created the first time any catalog column is
            // requested.
            if (nullBaseData == null) {
                nullBaseData = new BaseData(comm.implConn.db2Connection);
            }
            // With stored-procedure metadata support, kind 1 columns past 5 and kind 2 columns
            // past 18 are answered with the null placeholder without reading the row. For example,
            // kind 1 column 6 returns the placeholder, while column 5 goes on.
            if (comm.supportsStoredProcMetadata) {
                if ((implStatement.databaseMetaDataResultSet == 1 &&
                                columnIndex > 5) ||
                                (implStatement.databaseMetaDataResultSet == 2 &&
                                 columnIndex > 18)) {
                    return nullBaseData;
                }
            }
        }

        BaseData columnBaseDataObject =
            request.getColumnBaseDataObject(columnIndex, maxLength,
                                                       warnings);

        if (implStatement != null && implStatement.databaseMetaDataResultSet != 0) {
            switch (implStatement.databaseMetaDataResultSet) {
            case 1: {
                // Column 1 is replaced by the connection's database name in upper case. Column 2
                // is trimmed of surrounding blanks unless it is NULL.
                if (comm.supportsStoredProcMetadata && columnIndex == 1) {
                    columnBaseDataObject.setString(comm.implConn.databaseName.toUpperCase());
                }
                if (columnIndex == 2 && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                return columnBaseDataObject;
            }

            // Column 6 holds the type name. Several columns below read it again through
            // getColumnBaseDataObject(6, 10, ...) to decide how to adjust their own value.
            case 2: {
                if (comm.supportsStoredProcMetadata && columnIndex == 1) {
                    columnBaseDataObject.setString(comm.implConn.databaseName.toUpperCase());
                }
                if ((columnIndex == 2 || columnIndex == 6) && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                // Abbreviations are matched by prefix (indexOf == 0), and each test runs against
                // the name as first read, so a later match overwrites an earlier one. For example,
                // VARG becomes VARGRAPHIC. LONGVARG becomes LONG VARGRAPHIC, because its VARG sits
                // at index 2 and only the last test matches.
                if (columnIndex == 6) {
                    // Expand abbreviated type names
                    String typeName = request.getColumnBaseDataObject(6, 10, warnings).getString(-1, exceptions);
                    if (typeName.indexOf("VARBIN") == 0) {
                        columnBaseDataObject.setString("VARBINARY");
                    }
                    if (typeName.indexOf("VARG") == 0) {
                        columnBaseDataObject.setString("VARGRAPHIC");
                    }
                    if (typeName.indexOf("VARGRAPH") == 0) {
                        columnBaseDataObject.setString("VARGRAPHIC");
                    }
                    if (typeName.indexOf("LONGVARG") == 0) {
                        columnBaseDataObject.setString("LONG VARGRAPHIC");
                    }
                }
                // Column 5 gets its integer type code from the type name in column 6. Before the
                // mapping, bit-data character types are marked for some servers.
                if (columnIndex == 5) {
                    BaseData typeMapBaseDataObject =
                        request.getColumnBaseDataObject(columnIndex + 1, 10, warnings);
                    // Mark character types holding bit data as FOR BIT DATA
                    if (comm.serverOS == 8) {
                        if (request.getColumnBaseDataObject(23, 10, warnings).getIntegerNoConvert() == 65535) {
                            String typeName = typeMapBaseDataObject.getString(-1, exceptions);
                            // LONG VARCHAR is tested before VARCHAR, and VARCHAR before CHAR,
                            // because each later name is contained in the earlier one. For
                            // example, LONG VARCHAR would otherwise end up as VARCHAR() FOR BIT
                            // DATA.
                            if (typeName.indexOf("LONG VARCHAR") != -1) {
                                typeName = "LONG VARCHAR() FOR BIT DATA";
                            } else if (typeName.indexOf("VARCHAR") != -1) {
                                typeName = "VARCHAR() FOR BIT DATA";
                            } else if (typeName.indexOf("CHAR") != -1) {
                                typeName = "CHAR() FOR BIT DATA";
                            }
                            typeMapBaseDataObject.setString(typeName);
                        }
                    } else if (comm.serverOS == 3) {
                        if (request.getColumnBaseDataObject(23, 10, warnings).getStringNoConvert()
                                .equalsIgnoreCase("B")) {
                            String typeName = typeMapBaseDataObject.getString(-1, exceptions);
                            // Here a name containing LONGVAR also counts as long. For example,
                            // LONGVAR becomes LONG VARCHAR() FOR BIT DATA, and any other name
                            // falls through to the VARCHAR and CHAR containment tests.
                            if (typeName.indexOf("LONG VARCHAR") == -1 && typeName.indexOf("LONGVAR") == -1) {
                                if (typeName.indexOf("VARCHAR") != -1) {
                                    typeName = "VARCHAR() FOR BIT DATA";
                                } else if (typeName.indexOf("CHAR") != -1) {
                                    typeName = "CHAR() FOR BIT DATA";
                                }
                            } else {
                                typeName = "LONG VARCHAR() FOR BIT DATA";
                            }
                            typeMapBaseDataObject.setString(typeName);
                        }
                    } else if (comm.serverType == 8) {
                        // Column 23 is read here with maxLength 4 and converted through
                        // getInteger, unlike the NoConvert reads in the branches above.
                        boolean isBitData =
                            request.getColumnBaseDataObject(23, 4, warnings).getInteger(exceptions) == 0;
                        String typeName = typeMapBaseDataObject.getString(-1, exceptions);
                        if (isBitData) {
                            if (typeName.indexOf("LONG VARCHAR") == -1 && typeName.indexOf("LONGVAR") == -1) {
                                if (typeName.indexOf("VARCHAR") != -1) {
                                    typeName = "VARCHAR() FOR BIT DATA";
                                } else if (typeName.indexOf("CHAR") != -1) {
                                    typeName = "CHAR() FOR BIT DATA";
                                }
                            } else {
                                typeName = "LONG VARCHAR() FOR BIT DATA";
                            }
                            typeMapBaseDataObject.setString(typeName);
                        }
                    }
                    // The possibly rewritten name is mapped to a JDBC type code by
                    // drdaUtil.DB2ToJdbcTypeName. The code is stored as an integer, replacing the
                    // column's fetched value.
                    columnBaseDataObject.setData(BaseData.INTEGER, request.drdaUtil.DB2ToJdbcTypeName(typeMapBaseDataObject.getString(-1, exceptions)));
                }
                // Columns 5 and 14 are then overridden for XML and graphic types by prefix; for
                // column 5 this runs after the mapping above and takes precedence. XML takes the
                // connection's xmlDescribeType, GRAPHIC becomes Types.CHAR, the VARGRAPHIC,
                // VARGRAPH and VARG forms become Types.VARCHAR, and the two long forms become
                // Types.LONGVARCHAR. Any other name keeps its value.
                if (columnIndex == 5 || columnIndex == 14) {
                    BaseData typeMapBaseDataObject =
                        request.getColumnBaseDataObject(6, 10, warnings);
                    String column_type_name =
                        typeMapBaseDataObject.getString(-1, exceptions);
                    if (column_type_name.indexOf("XML") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(comm.implConn.xmlDescribeType));
                    } else if (column_type_name.indexOf("GRAPHIC") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(Types.CHAR));
                    } else if (column_type_name.indexOf("VARGRAPHIC") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(Types.VARCHAR));
                    } else if (column_type_name.indexOf("VARGRAPH") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(Types.VARCHAR));
                    } else if (column_type_name.indexOf("VARG") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(Types.VARCHAR));
                    } else if (column_type_name.indexOf("LONG VARGRAPHIC") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(Types.LONGVARCHAR));
                    } else if (column_type_name.indexOf("LONGVARG") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(Types.LONGVARCHAR));
                    }
                }
                // Column 7 is set to Integer.MAX_VALUE for XML types. With stored-procedure
                // metadata support, values for graphic type names are halved using integer
                // division, so a VARGRAPHIC value of 40 becomes 20 and 41 also becomes 20.
                if (columnIndex == 7) {
                    BaseData typeNameBaseDataObject =
                        request.getColumnBaseDataObject(6, 10, warnings);

                    String typeName = typeNameBaseDataObject.getString(-1, exceptions);
                    if (typeName.indexOf("XML") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER,
                                                     new Integer(Integer.MAX_VALUE));
                    }
                    if (comm.supportsStoredProcMetadata) {
                        if (typeName.indexOf("GRAPHIC") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("VARGRAPHIC") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("VARGRAPH") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("VARG") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("LONG VARGRAPHIC") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("LONGVARG") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                    }
                }
                // Column 8 gets the same XML adjustment as column 7, but no halving.
                if (columnIndex == 8) {
                    BaseData typeNameBaseDataObject =
                        request.getColumnBaseDataObject(6, 10, warnings);

                    String typeName = typeNameBaseDataObject.getString(-1, exceptions);
                    if (typeName.indexOf("XML") == 0) {
                        columnBaseDataObject.setData(BaseData.INTEGER,
                                                     new Integer(Integer.MAX_VALUE));
                    }
                }
                // Column 13 is halved for graphic types under the same prefix tests and support
                // flag as column 7.
                if (columnIndex == 13) {
                    BaseData typeNameBaseDataObject =
                        request.getColumnBaseDataObject(6, 10, warnings);

                    String typeName = typeNameBaseDataObject.getString(-1, exceptions);
                    if (comm.supportsStoredProcMetadata) {
                        if (typeName.indexOf("GRAPHIC") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("VARGRAPHIC") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("VARGRAPH") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("VARG") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("LONG VARGRAPHIC") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                        else if (typeName.indexOf("LONGVARG") == 0)
                            columnBaseDataObject.setData(BaseData.INTEGER, new Integer(columnBaseDataObject.getIntegerNoConvert()/2));
                    }
                }
                // Column 9 becomes an integer NULL when column 5, read as an integer, holds
                // LONGVARCHAR, CHAR, VARCHAR or CLOB. Any other code leaves the value alone.
                if (columnIndex == 9) {
                    BaseData typeMapBaseDataObject = request.getColumnBaseDataObject(5, 4, warnings);
                    switch (typeMapBaseDataObject.getInteger(exceptions)) {
                        case Types.LONGVARCHAR :
                        case Types.CHAR :
                        case Types.VARCHAR :
                        case Types.CLOB : {
                            columnBaseDataObject.setNull(BaseData.INTEGER);
                            break;
                        }
                        default :
                    }
                }
                // On serverOS 8, column 11 arrives as a letter and becomes a DatabaseMetaData
                // nullability constant, compared ignoring case. N gives columnNoNulls, Y gives
                // columnNullable, and anything else gives columnNullableUnknown.
                if (comm.serverOS == 8  &&  columnIndex == 11) {
                    if (columnBaseDataObject.getString(-1, exceptions).equalsIgnoreCase("N"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.columnNoNulls));
                    else if (columnBaseDataObject.getString(-1, exceptions).equalsIgnoreCase("Y"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.columnNullable));
                    else
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.columnNullableUnknown));
                }
                return columnBaseDataObject;
            }

            case 5: {
                // Column 1 is answered with the null placeholder for serverType 8 or 9, and the
                // fetched value is not used.
                if (columnIndex == 1 && (comm.serverType == 8 || comm.serverType == 9)) {
                    return nullBaseData;
                }
                if (columnIndex == 2 && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                return columnBaseDataObject;
            }

            case 6: {
                // Like kind 5, kind 6 answers column 1 with the placeholder for serverType 8 or 9.
                // It trims columns 2, 4 and 7 when they are not NULL.
                if (columnIndex == 1 && (comm.serverType == 8 || comm.serverType == 9)) {
                    return nullBaseData;
                }
                if (columnIndex == 2 && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                if (columnIndex == 4 || columnIndex == 7) {
                    if (!columnBaseDataObject.isNull()) {
                        columnBaseDataObject
                                .setString(columnBaseDataObject.getString(-1,
                                                                          comm.exceptions).trim());
                    }
                }
                // Column 6 takes its integer type code from the type name held in column 7.
                if (columnIndex == 6) {
                    BaseData typeMapBaseDataObject =
                        request.getColumnBaseDataObject(columnIndex + 1, 10, warnings);

                    columnBaseDataObject.setData(BaseData.INTEGER, request.drdaUtil.DB2ToJdbcTypeName(typeMapBaseDataObject.getString(-1, exceptions)));
                }
                // On serverOS 8, column 5 text is compared ignoring case. IN, INOUT and OUT map to
                // the matching procedureColumn constants, and anything else maps to
                // procedureColumnUnknown.
                if (comm.serverOS == 8  &&  columnIndex == 5) {
                    if (columnBaseDataObject.getString(-1, exceptions).equalsIgnoreCase("IN"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.procedureColumnIn));
                    else if (columnBaseDataObject.getString(-1, exceptions).equalsIgnoreCase("INOUT"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.procedureColumnInOut));
                    else if (columnBaseDataObject.getString(-1, exceptions).equalsIgnoreCase("OUT"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.procedureColumnOut));
                    else
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.procedureColumnUnknown));
                }
                // Column 12 maps NO to procedureNoNulls and YES to procedureNullable, ignoring
                // case. Anything else maps to procedureNullableUnknown.
                if (comm.serverOS == 8  &&  columnIndex == 12) {
                    if (columnBaseDataObject.getString(-1, exceptions).equalsIgnoreCase("NO"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.procedureNoNulls));
                    else if (columnBaseDataObject.getString(-1, exceptions).equalsIgnoreCase("YES"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.procedureNullable));
                    else
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.procedureNullableUnknown));
                }
                return columnBaseDataObject;
            }

            case 7: {
                // Column 3 takes its type code from the name in column 4. A null or empty name is
                // reported as the string 1, and the column 4 object is rewritten to CHAR.
                if (columnIndex == 3) {
                    BaseData typeMapBaseDataObject =
                        request.getColumnBaseDataObject(columnIndex + 1, 10, warnings);

                    String columnTypeName = typeMapBaseDataObject.getString(-1, exceptions);
                    if (columnTypeName == null ||
                            columnTypeName.length() == 0) {
                        columnBaseDataObject.setString("1");
                        typeMapBaseDataObject.setString("CHAR");
                    }
                    else {
                        columnBaseDataObject.setData(BaseData.INTEGER, request.drdaUtil
                                .DB2ToJdbcTypeName(columnTypeName));
                    }
                }

                //Report a column size of 0 for NULL values
                if (columnIndex == 7 && columnBaseDataObject.isNull == true)
                {
                	columnBaseDataObject.setInteger(0);
                }
                return columnBaseDataObject;
            }

            // Kinds 9 and 14 get the same column 1 and column 2 handling as kind 1, but without
            // kind 1's cutoff for columns past 5.
            case 9:
            case 14: {
                if (comm.supportsStoredProcMetadata && columnIndex == 1) {
                    columnBaseDataObject.setString(comm.implConn.databaseName.toUpperCase());
                }
                if (columnIndex == 2 && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                return columnBaseDataObject;
            }

            // Kind 10 trims columns 4, 6 and 8 and then breaks out of the switch into the shared
            // handling below. Kinds 11 and 12 go there with no changes of their own.
            case 10: {
                if ((columnIndex == 6 || columnIndex == 4 || columnIndex == 8) && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                break;
            }

            case 11:
            case 12:
                break;

            // Kind 13 trims non-NULL columns 2, 5 and 13 and returns at once, skipping the shared
            // handling.
            case 13: {
                if ((columnIndex == 2 || columnIndex == 5 || columnIndex == 13) && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                return columnBaseDataObject;
            }

            // Kind 15 trims non-NULL columns 1 and 2 and returns at once.
            case 15: {
                if ((columnIndex == 1 || columnIndex == 2) && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                return columnBaseDataObject;
            }

            // Kind 16 turns any non-NULL column 7 into a string NULL and trims non-NULL columns 2,
            // 4, 5 and 6.
            case 16: {
                if (columnIndex == 7 && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setNull(BaseData.STRING);
                }
                if ((columnIndex == 2 || columnIndex == 4 || columnIndex == 5 || columnIndex == 6)
                        && !columnBaseDataObject.isNull()) {
                    columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
                }
                return columnBaseDataObject;
            }

            // Any other catalog kind is returned exactly as fetched.
            default:
                return columnBaseDataObject;
            }

            // Shared handling for result sets 10, 11 and 12
            if ((columnIndex == 1 || columnIndex == 5) && columnBaseDataObject.isNull) {
                columnBaseDataObject.setString(((DB2ImplStatement) implStatement).implConn.databaseName.toUpperCase());
            }
            if ((columnIndex == 2 || columnIndex == 6 || columnIndex == 3) && !columnBaseDataObject.isNull()) {
                columnBaseDataObject.setString(columnBaseDataObject.getString(-1, comm.exceptions).trim());
            }
            // A NULL in column 10 or 11 defaults to importedKeyNoAction, and a NULL column 14
            // defaults to importedKeyNotDeferrable.
            if ((columnIndex == 10 || columnIndex == 11) && columnBaseDataObject.isNull) {
                columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.importedKeyNoAction));
            }
            if (columnIndex == 14 && columnBaseDataObject.isNull) {
                columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.importedKeyNotDeferrable));
            }
            // On serverOS 8, column 11 is translated from a single letter in three cases: always
            // for kind 10, for any kind when stored-procedure metadata is unsupported, and for
            // kind 12 with disableImportedKeysSystemProc. A gives importedKeyNoAction, C
            // importedKeyCascade, N importedKeySetNull, R importedKeyRestrict, and any other
            // letter importedKeyNoAction. The comparison is case sensitive, unlike the nullability
            // mappings above.
            if (columnIndex == 11  &&  comm.serverOS == 8) {
                if (!comm.supportsStoredProcMetadata ||
                        ((comm.disableImportedKeysSystemProc &&
                         implStatement.databaseMetaDataResultSet == 12)) ||
                         (implStatement.databaseMetaDataResultSet == 10)) {
                    if (columnBaseDataObject.getString(-1, exceptions).equals("A"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.importedKeyNoAction));
                    else if (columnBaseDataObject.getString(-1, exceptions).equals("C"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.importedKeyCascade));
                    else if (columnBaseDataObject.getString(-1, exceptions).equals("N"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.importedKeySetNull));
                    else if (columnBaseDataObject.getString(-1, exceptions).equals("R"))
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.importedKeyRestrict));
                    else {
                        columnBaseDataObject.setData(BaseData.INTEGER, new Integer(DatabaseMetaData.importedKeyNoAction));
                    }
                }
            }
        }

        // Reached by non-catalog result sets and by kinds 10, 11 and 12.
        return columnBaseDataObject;
    }

    public void makeResultSetCached(UtilPagedTempBuffer buf, int numberOfProcessedPkgs,
                                    BaseParameters parameterReplyParameters,
                                    DRDAPkgNamCsn packageConsistencyToken) throws SQLException {
        // Replaces the request with one that reads the reply held in buf, keeping the old
        // request's connection, communication and writer. For that reason it needs a request from
        // one of the first two constructors. The flags mark the request as a cached
        // stored-procedure result, and processReply parses the buffered reply at once in mode 0.
        this.isCachedResultSet = true;
        DRDAByteOrderedDataReader reader = comm.createReader(buf, numberOfProcessedPkgs);
        request = new DRDAResultSetRequest(request.implConn, request.comm, reader, request.writer, packageConsistencyToken);
        request.setParameters(parameterReplyParameters);
        request.isStoredProcedureRS = true;
        request.isCachedRequest = true;
        request.isStoredProcedure = true;
        request.processMode = 0;
        request.processReply(warnings);
    }

    public BaseColumns getColumnDescriptions() {
        // Read from whichever request is current, so the answer follows the request swap made by
        // makeResultSetCached.
        return request.columnDescriptions;
    }

    // Nothing to prepare here; always reports success.
    protected boolean setupForNextResultSetInMultipleResult() throws SQLException{

        // Callers that advance through multiple results always see success from this class.
        return true;
    }


    /* *
     * Read the Blob data from a stream on the random access file and prepare
     * a BaseImplBlob for the data.
     */
    public BaseImplBlob readBlob( RandomAccessFile f ) throws SQLException, IOException {

        // Expects an 8-byte length followed by that many bytes, which is the layout writeBlob
        // produces. The bytes are copied into a paged temp buffer in chunks of up to 32000, so a
        // length of 70000 is read as 32000, 32000 and 6000. Each write lands at the running
        // offset, so a short read only shifts where the next chunk goes. A UtilException becomes a
        // plain SQLException carrying its message; an IOException passes through.
        try {
            long bytesRead = 0;

            long length = f.readLong();
            UtilPagedTempBuffer buf = new UtilPagedTempBuffer();

            int totalBytesRead = 0;
            byte b[] = new byte[32000];
            long offset = 0L;
            int remaining = new Long( length ).intValue();
            int bytesToRead = 0;

            while ( remaining > 0 ) {
                bytesToRead = Math.min( 32000, remaining );
                bytesRead = f.read( b, 0, bytesToRead );
                buf.write( offset, b, 0, (int) bytesRead );
                remaining = remaining - (int) bytesRead;
                offset = offset + bytesRead;
                totalBytesRead = totalBytesRead + (int) bytesRead;
            }

            // The blob is built with the length read from the file, not the count of bytes copied.
            return new DB2ImplBlob( length, comm.implConn, buf );

        } catch ( UtilException e ) {
            throw new SQLException( e.getMessage() );
        }

    }


    /* *
     * Write the BaseImplBlob data to a stream on the random access file.
     */
    public void writeBlob( RandomAccessFile out,  BaseImplBlob blob ) throws SQLException, IOException {

        // Writes the buffer's size as an 8-byte long and then its contents in chunks of up to
        // 16384 bytes, matching the layout readBlob expects. For example, 70000 bytes go out as
        // four chunks of 16384 and one of 4464. The blob must be a DB2ImplBlob or the cast throws
        // ClassCastException. An IOException is mapped to SQLException through comm.exceptions.
        try {
            DB2ImplBlob blobDB2 = (DB2ImplBlob) blob;
            UtilPagedTempBuffer buf = blobDB2.getData();

            long length = buf.getSize();

            out.writeLong( length );

            InputStream fin = buf.getInputStream();

            int totalBytesWritten = 0;
            byte b[] = new byte[16384];

            int remaining = new Long( length ).intValue();
            int bytesToRead = 0;
            int bytesRead = 0;

            while (remaining > 0) {
                bytesToRead = Math.min( 16384, remaining );
                bytesRead = fin.read( b, 0, bytesToRead );
                out.write( b, 0, bytesRead );
                remaining = remaining - bytesRead;
                totalBytesWritten = totalBytesWritten + bytesRead;
            }

        } catch (IOException ioe) {
            throw comm.exceptions.getException(ioe);
        }
    }


   /* *
    * Read the Clob data from a stream on the random access file and prepare
    * a BaseImplClob for the data.
    */
    public BaseImplClob readClob( RandomAccessFile f ) throws SQLException, IOException {

        // Uses the same layout as readBlob with one leading boolean, which is restored as the new
        // clob's emulated flag. Chunking, offsets and exception handling match readBlob.
        try {
            long bytesRead = 0;

            boolean isEmulatedClob = f.readBoolean();
            long length = f.readLong();
            UtilPagedTempBuffer buf = new UtilPagedTempBuffer();

            int totalBytesRead = 0;
            byte b[] = new byte[32000];
            long offset = 0L;
            int remaining = new Long( length ).intValue();
            int bytesToRead = 0;

            while ( remaining > 0 ) {
                bytesToRead = Math.min( 32000, remaining );
                bytesRead = f.read( b, 0, bytesToRead );
                buf.write( offset, b, 0, (int) bytesRead );
                remaining = remaining - (int) bytesRead;
                offset = offset + bytesRead;
                totalBytesRead = totalBytesRead + (int) bytesRead;
            }

            DB2ImplClob clob = new DB2ImplClob( comm.implConn, buf );
            clob.setIsEmulatedClob(isEmulatedClob);

            return clob;

        } catch ( UtilException e ) {
            throw new SQLException( e.getMessage() );
        }
    }


    /* *
     * Write the BaseImplClob data to a stream on the random access file.
     */
    public void writeClob( RandomAccessFile out,  BaseImplClob clob ) throws SQLException, IOException {

        try {
            DB2ImplClob clobDB2 = (DB2ImplClob) clob;
            UtilPagedTempBuffer buf = clobDB2.getData();

            long length = buf.getSize();

            // The flag is written before the length, in the same order readClob reads them back;
            // changing either side alone would misalign every later read.
            out.writeBoolean(clobDB2.getIsEmulatedClob());
            out.writeLong( length );

            InputStream fin = buf.getInputStream();

            int totalBytesWritten = 0;
            byte b[] = new byte[16384];

            int remaining = new Long(length).intValue();
            int bytesToRead = 0;
            int bytesRead = 0;

            while (remaining > 0) {
                // Chunks of up to 16384 bytes, as in writeBlob, so 20000 bytes are written as
                // 16384 and 3616.
                bytesToRead = Math.min( 16384, remaining );
                bytesRead = fin.read( b, 0, bytesToRead );
                out.write( b, 0, bytesRead );
                remaining = remaining - bytesRead;
                totalBytesWritten = totalBytesWritten + bytesRead;
            }

        } catch (IOException ioe) {
            throw comm.exceptions.getException(ioe);
        }
    }


    public int getColumnAccess() {
        // Always returns 2, whatever the state of this result set.
        return 2;
    }

}
