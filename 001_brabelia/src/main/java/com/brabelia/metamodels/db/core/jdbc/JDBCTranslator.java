/*
 * Builds all of its SQL text during class initialization by joining keyword fragments with table
 * and column names taken from JDBCNames; the statements read, insert, update and delete rows in
 * the metadata tables and the shred queue. Simple statements are string constants, and several
 * parameterized ones are nested classes that pair the SQL with the 1-based JDBC index of each '?'.
 * Each INSERT takes one positional '?' per column, produced by addParamChars, and six of them are
 * also registered in STATIC_INSERTS under the *_INSERT_SQL_KEY names. CLEAN_DELETE_SQL_STATEMENTS
 * lists unfiltered deletes over eight tables in a fixed order. A correlated shred-queue query
 * pairs each queue row with the smallest QUEUE_ID among the other rows for the same object, which
 * is NULL when the object has only one row.
 */
package com.brabelia.metamodels.db.core.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class provides access to SQL statements and string fragments that are used to access the Back-end metadata.
 */
public class JDBCTranslator {

    // ----------------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------------

    private static final String SPACE = " "; //$NON-NLS-1$
    /**
     * COMMA carries a trailing space, so lists built with it read "a, b". addParamChars, the
     * two-table FROM clause and the UPDATE SET lists all use it as the separator.
     */
    private static final String COMMA = ", "; //$NON-NLS-1$
    /**
     * Each occurrence becomes one positional JDBC parameter, numbered from 1 in left-to-right
     * order; the *_PARAM_INDEX constants below count these occurrences.
     */
    private static final String PARAMETER_CHAR = "?"; //$NON-NLS-1$
    /**
     * Parentheses wrap both the VALUES placeholder lists and the shred-queue subqueries, so every
     * OPEN_PAREN must have a matching CLOSE_PAREN in the same concatenation.
     */
    private static final String OPEN_PAREN = "("; //$NON-NLS-1$
    private static final String CLOSE_PAREN = ")"; //$NON-NLS-1$
    /**
     * EQUALS is padded on both sides, while some statements below use a bare "=". Both forms give
     * the same SQL.
     */
    private static final String EQUALS = " = "; //$NON-NLS-1$

    /**
     * Leading keywords end with a space, and mid-statement ones such as FROM and WHERE start and
     * end with one, so plain concatenation needs no extra separators. DELETE followed by FROM
     * gives "DELETE  FROM"; SQL ignores the double space.
     */
    private static final String INSERT = "INSERT "; //$NON-NLS-1$
    private static final String UPDATE = "UPDATE "; //$NON-NLS-1$
    private static final String DELETE = "DELETE "; //$NON-NLS-1$
    private static final String SELECT = "SELECT "; //$NON-NLS-1$
    private static final String FROM = " FROM "; //$NON-NLS-1$
    /**
     * WHERE is added only after the FROM table name. The unfiltered DELETE_ALL statements leave it
     * out and so empty the whole table.
     */
    private static final String WHERE = " WHERE "; //$NON-NLS-1$
    private static final String SET = " SET "; //$NON-NLS-1$

    /**
     * INTO and VALUES appear only in the INSERT statements. Those name no columns, so values bind
     * in the table's own column order.
     */
    private static final String INTO = " INTO "; //$NON-NLS-1$
    private static final String VALUES = " VALUES "; //$NON-NLS-1$

    /**
     * AND is padded like WHERE so it can sit directly between two comparisons.
     */
    private static final String AND = " AND "; //$NON-NLS-1$

    // ----------------------------------------------------------------------------------------
    // Properties for the API to get at the stored static sql
    // ----------------------------------------------------------------------------------------
    public static final String RELATIONSHIPS_TABLE_INSERT_SQL_KEY = "RelationshipsTable"; //$NON-NLS-1$
    /**
     * Each key maps to its INSERT statement in STATIC_INSERTS. The pairing is made in the static
     * block that comes after the INSERT fields.
     */
    public static final String INDEX_TABLE_INSERT_SQL_KEY = "IndexTable"; //$NON-NLS-1$
    public static final String FEATURES_TABLE_INSERT_SQL_KEY = "FeaturesTable"; //$NON-NLS-1$
    public static final String METAMODELS_TABLE_INSERT_SQL_KEY = "MetamodelsTable"; //$NON-NLS-1$
    public static final String METACLASSES_TABLE_INSERT_SQL_KEY = "MetaclassesTable"; //$NON-NLS-1$
    public static final String MDL_METAMODEL_TABLE_INSERT_SQL_KEY = "ModelMetaModelIntersectTable"; //$NON-NLS-1$

    // ----------------------------------------------------------------------------------------
    // Fixed SQL statements for INSERTS, UPDATES, and DELETES
    // ----------------------------------------------------------------------------------------

    /**
     * All static insert statements can be pulled out of this global properties, using the keys declared in this class
     */
    public static final Properties STATIC_INSERTS = new Properties();

    //============================================================================================================================
    // DD_FTRE

    /** Constant for a SQL SELECT FROM string */
    public static final String SELECT_ALL_FROM_DD_FTRE
        = SELECT + JDBCNames.FeaturesTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.FeaturesTable.TABLE_NAME;

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_FTRES_TABLE
        = DELETE + FROM + JDBCNames.FeaturesTable.TABLE_NAME;

    //============================================================================================================================
    // DD_MTAMDL

    /** Constant for a SQL SELECT FROM string */
    public static final String SELECT_ALL_FROM_DD_MTAMDL
        = SELECT + JDBCNames.MetamodelsTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.MetamodelsTable.TABLE_NAME;

    /** Constant for a SQL SELECT FROM string, selecting by metamodel URI */
    public static final String SELECT_FROM_MTAMDL_FOR_MTAMDL_ID
        = SELECT + JDBCNames.MetamodelsTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.MetamodelsTable.TABLE_NAME + WHERE
            + "URI" //$NON-NLS-1$
            + EQUALS + PARAMETER_CHAR;

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_MTAMDLS_TABLE
        = DELETE + FROM + JDBCNames.MetamodelsTable.TABLE_NAME;

    //============================================================================================================================
    // DD_MTACLS_TYPE

    /** Constant for a SQL SELECT FROM string */
    public static final String SELECT_ALL_FROM_DD_MTACLS_TYPE
        = SELECT + JDBCNames.MetaclassTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.MetaclassTable.TABLE_NAME;

    /** Constant for a SQL SELECT FROM string, selecting by metaclass URI */
    public static final String SELECT_FROM_MTACLS_FOR_MTCLS_ID
        = SELECT + JDBCNames.MetaclassTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.MetaclassTable.TABLE_NAME + WHERE
            + "MTACLS_URI" //$NON-NLS-1$
            + EQUALS + PARAMETER_CHAR;

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_METACLS_TABLE
        = DELETE + FROM + JDBCNames.MetaclassTable.TABLE_NAME;


    //============================================================================================================================
    // DD_INDEX

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_INDEX_TABLE
        = DELETE + FROM + JDBCNames.ObjectIndexTable.TABLE_NAME;

    //============================================================================================================================
    // DD_MDL_MTAMDL

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_MTAMDL_MDL_INTERSECT_TABLE
        = DELETE + FROM + JDBCNames.ModelMetamodelIntersectTable.TABLE_NAME;

    //============================================================================================================================
    // DD_RELATIONSHIPS

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_RELATIONSHIPS_TABLE
        = DELETE + FROM + JDBCNames.RelationshipsTable.TABLE_NAME;

    //============================================================================================================================
    // DD_TXN_LOG

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_TXNS_TABLE
        = DELETE + FROM + JDBCNames.TransactionTable.TABLE_NAME;


    //============================================================================================================================
    // DD_MDL

    /** Constant for a SQL DELETE string */
    public static final String DELETE_ALL_FROM_MDLS_TABLE
        = DELETE + FROM + JDBCNames.ModelsTable.TABLE_NAME;

    /** Constant for a SQL SELECT FROM string */
    public static final class SelectFromMdlTableForModelUUID {
        /**
         * Lists the models columns and then the transaction columns, joining the two tables
         * through the comma-separated FROM clause. The last condition matches the model's TXN_ID
         * to the transaction ID and has no placeholder, so only the UUID1 and UUID2 comparisons
         * take bound values.
         */
        public static final String SQL = SELECT +
                                         JDBCNames.ModelsTable.ALL_COLUMNS_COMMA_DELIMITED +
                                         COMMA +
                                         JDBCNames.TransactionTable.ALL_COLUMNS_COMMA_DELIMITED +
                                         FROM +
                                         JDBCNames.ModelsTable.TABLE_NAME +
                                         COMMA +
                                         JDBCNames.TransactionTable.TABLE_NAME +
                                         WHERE +
                                         JDBCNames.ModelsTable.Columns.UUID1 +
                                         EQUALS +
                                         PARAMETER_CHAR +
                                         AND +
                                         JDBCNames.ModelsTable.Columns.UUID2 +
                                         EQUALS +
                                         PARAMETER_CHAR +
                                         AND +
                                         JDBCNames.ModelsTable.Columns.TXN_ID +
                                         EQUALS +
                                         JDBCNames.TransactionTable.Columns.ID;

        /**
         * Indexes are 1-based, as PreparedStatement setters expect. UUID1 binds to the first '?'
         * and UUID2 to the second, following their order in the WHERE clause.
         */
        public static final int UUID1_PARAM_INDEX = 1;
        public static final int UUID2_PARAM_INDEX = 2;
        public static final int VERSION_PARAM_INDEX = 3;
    }

    /** Constant for a SQL SELECT FROM string */
    public static final class SelectFromMdlTableForModelLgclID {
        /**
         * Selects models rows by logical ID and version. The bare "=" behaves exactly like EQUALS.
         */
        public static final String SQL = SELECT +
                                         JDBCNames.ModelsTable.ALL_COLUMNS_COMMA_DELIMITED +
                                         FROM +
                                         JDBCNames.ModelsTable.TABLE_NAME +
                                         WHERE +
                                         JDBCNames.ModelsTable.Columns.LGCL_ID +
                                         "=" + //$NON-NLS-1$
					 PARAMETER_CHAR +
                                         AND +
                                         JDBCNames.ModelsTable.Columns.VERSION +
                                         "=" + //$NON-NLS-1$
					 PARAMETER_CHAR;

        /**
         * LGCL_ID is the first placeholder and VERSION the second. If the WHERE conditions are
         * reordered, these constants must be swapped to match.
         */
        public static final int LGCL_ID_PARAM_INDEX = 1;
        public static final int VERSION_PARAM_INDEX = 2;
    }

    //============================================================================================================================
    // DD_INDEX

    /** Constant for a SQL SELECT FROM string */
    public static final class SelectFromIndexForTxnID {
        /**
         * Returns every object index row recorded under one transaction ID, which is the only
         * placeholder.
         */
        public static final String SQL = SELECT +
                                         JDBCNames.ObjectIndexTable.ALL_COLUMNS_COMMA_DELIMITED +
                                         FROM +
                                         JDBCNames.ObjectIndexTable.TABLE_NAME +
                                         WHERE +
                                         JDBCNames.ObjectIndexTable.Columns.TXN_ID +
                                         "=" + //$NON-NLS-1$
					 PARAMETER_CHAR;

        /**
         * With a single placeholder, the index can only be 1.
         */
        public static final int TXN_ID_PARAM_INDEX = 1;
    }

    //============================================================================================================================
    // DD_TXN_LOG

    /** Constant for a SQL SELECT FROM string */
    public static final class SelectFromTxnForTxnID {
        /**
         * Matches on the transaction table's own ID column, so it returns at most the rows stored
         * under that ID.
         */
        public static final String SQL = SELECT +
                                         JDBCNames.TransactionTable.ALL_COLUMNS_COMMA_DELIMITED +
                                         FROM +
                                         JDBCNames.TransactionTable.TABLE_NAME +
                                         WHERE +
                                         JDBCNames.TransactionTable.Columns.ID +
                                         "=" + //$NON-NLS-1$
					 PARAMETER_CHAR;

        public static final int TXN_ID_PARAM_INDEX = 1;
    }

    // -----------------------------------------------------------------------------------
    // INSERT, UPDATE, and DELETE SQL statements
    // -----------------------------------------------------------------------------------

    //===========================================================================================================================
    // DD_RELATIONSHIPS

    public static String INSERT_RELATIONSIPS_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.RelationshipsTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.RelationshipsTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    /**
     * Bundles the delete with its parameter index, so callers bind the transaction ID at position
     * 1. Only relationships rows for that transaction are removed; rows of other transactions
     * stay.
     */
    public static class DeleteFromRelationshipsForTxnID {
        public static final String SQL = DELETE + FROM + JDBCNames.RelationshipsTable.TABLE_NAME + WHERE + JDBCNames.RelationshipsTable.Columns.TXN_ID + EQUALS + PARAMETER_CHAR;

        public static final int TXN_ID_PARAM_INDEX = 1;
    }

    //===========================================================================================================================
    // DD_INDEX

    public static String INSERT_INDEX_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.ObjectIndexTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.ObjectIndexTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    /**
     * Follows the relationships delete pattern, applied to the object index table's TXN_ID column.
     */
    public static class DeleteFromIndexForTxnID {
        public static final String SQL = DELETE + FROM + JDBCNames.ObjectIndexTable.TABLE_NAME + WHERE + JDBCNames.ObjectIndexTable.Columns.TXN_ID + EQUALS + PARAMETER_CHAR;

        public static final int TXN_ID_PARAM_INDEX = 1;
    }

    //===========================================================================================================================
    // DD_MTAMDL

    public static String INSERT_METAMODELS_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.MetamodelsTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.MetamodelsTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();
    //===========================================================================================================================
    // DD_MTACLS_TYPE

    public static String INSERT_METACLASS_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.MetaclassTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.MetaclassTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    //===========================================================================================================================
    // DD_FTRE

    public static String INSERT_FEATURES_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.FeaturesTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.FeaturesTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    /** Constant for a SQL SELECT FROM string */
    public static final String SELECT_FROM_DD_FTRE_FOR_FTRE_URI
        = SELECT + JDBCNames.FeaturesTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.FeaturesTable.TABLE_NAME + WHERE
            + JDBCNames.FeaturesTable.Columns.METACLASS_FEATURE_URI
            + EQUALS + PARAMETER_CHAR;

    //===========================================================================================================================
    // DD_MDL_MTAMDL

    public static String INSERT_MDL_METAMODEL_INTERSECT_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.ModelMetamodelIntersectTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.ModelMetamodelIntersectTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    /**
     * Removes the model-to-metamodel intersect rows for one transaction ID, leaving other
     * transactions' rows in place.
     */
    public static class DeleteFromMetamodelsToModelsForTxnID {
        public static final String SQL = DELETE + FROM + JDBCNames.ModelMetamodelIntersectTable.TABLE_NAME + WHERE + JDBCNames.ModelMetamodelIntersectTable.Columns.TXN_ID + EQUALS + PARAMETER_CHAR;

        public static final int TXN_ID_PARAM_INDEX = 1;
    }

    //===========================================================================================================================
    // DD_TXN_LOG

    public static String INSERT_TRANS_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.TransactionTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.TransactionTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    /**
     * The SET clause holds two placeholders and the WHERE clause one. Binding is positional, so
     * the indexes run END_TXN = 1, TXN_STATE = 2 and ID = 3, in textual order.
     */
    public static class UpdateTransTimeAndStatusForTxnID {
        /**
         * Expands to "UPDATE <table> SET <END_TXN> = ?, <TXN_STATE> = ? WHERE <ID> = ?". Only the
         * row whose ID equals the third bound value changes.
         */
        public static final String SQL = UPDATE + JDBCNames.TransactionTable.TABLE_NAME +
                                         SET + JDBCNames.TransactionTable.Columns.END_TXN + EQUALS + PARAMETER_CHAR +
                                         COMMA + JDBCNames.TransactionTable.Columns.TXN_STATE + EQUALS + PARAMETER_CHAR +
                                         WHERE +
                                         JDBCNames.TransactionTable.Columns.ID + EQUALS + PARAMETER_CHAR;

        /**
         * If the SET columns are reordered in the SQL, these three constants must be renumbered,
         * or the end value and state will land in the wrong columns.
         */
        public static final int END_TXN_SET_PARAM_INDEX = 1;
        public static final int TXN_STATE_SET_PARAM_INDEX = 2;
        public static final int TXN_ID_WHERE_PARAM_INDEX = 3;
    }

    //===========================================================================================================================
    // DD_MDL

    public static String INSERT_MDL_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.ModelsTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.ModelsTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    /**
     * Deletes models rows by transaction ID, using the same one-placeholder pattern as the other
     * transaction-scoped deletes.
     */
    public static class DeleteFromModelsForTxnID {
        public static final String SQL = DELETE + FROM + JDBCNames.ModelsTable.TABLE_NAME + WHERE + JDBCNames.ModelsTable.Columns.TXN_ID + EQUALS + PARAMETER_CHAR;

        public static final int TXN_ID_PARAM_INDEX = 1;
    }


    //===========================================================================================================================
    // DD_SHREDQUEUE

    /** Constant for a SQL SELECT FROM string */
    public static final String SELECT_FROM_SHREDQUEUE_BY_UUID
        = SELECT + JDBCNames.ShredderQueueTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.ShredderQueueTable.TABLE_NAME + WHERE
              + JDBCNames.ShredderQueueTable.Columns.OBJECT_ID + EQUALS + PARAMETER_CHAR;

    /** Constant for a SQL SELECT FROM string */
    public static final String SELECT_FROM_SHREDQUEUE_BY_TXNID
        = SELECT + JDBCNames.ShredderQueueTable.ALL_COLUMNS_COMMA_DELIMITED + FROM + JDBCNames.ShredderQueueTable.TABLE_NAME
               + WHERE + JDBCNames.ShredderQueueTable.Columns.TXN_ID + EQUALS + PARAMETER_CHAR;

    /**
     * The inner query finds the smallest TXN_ID among queue rows for the bound object ID. The
     * outer query then returns every queue row with that TXN_ID, for any object. For an object
     * with rows in transactions 7 and 9, it returns all rows of transaction 7. If the object has
     * no rows, MIN yields NULL, the equality matches nothing and the result is empty. The first
     * CLOSE_PAREN closes "MIN(" and the last one closes the subquery.
     */
    public static final String SELECTNEXT_FROM_SHREDQUEUE = SELECT + JDBCNames.ShredderQueueTable.ALL_COLUMNS_COMMA_DELIMITED
                                                      + FROM + JDBCNames.ShredderQueueTable.TABLE_NAME
                                                      + WHERE + JDBCNames.ShredderQueueTable.Columns.TXN_ID + EQUALS
                                                      + OPEN_PAREN + SELECT + "MIN(" + JDBCNames.ShredderQueueTable.Columns.TXN_ID + CLOSE_PAREN //$NON-NLS-1$
                                                      + FROM + JDBCNames.ShredderQueueTable.TABLE_NAME
                                                      + WHERE + JDBCNames.ShredderQueueTable.Columns.OBJECT_ID + EQUALS + PARAMETER_CHAR + CLOSE_PAREN;
    
    // retrieve all models disregarding objectID
    public static final String SELECTALL_FROM_SHREDQUEUE = 
          SELECT + JDBCNames.ShredderQueueTable.ALL_COLUMNS_COMMA_DELIMITED_USING_AS + COMMA // select all + ,
          + OPEN_PAREN + SELECT + "MIN(" + JDBCNames.ShredderQueueTable.Columns.QUEUE_ID + CLOSE_PAREN + FROM + // (select min(QUEUE_ID) FROM
               JDBCNames.ShredderQueueTable.TABLE_NAME + " b " +   // DD_SHREDQUEUE b  
               WHERE + "b." +
               JDBCNames.ShredderQueueTable.Columns.OBJECT_ID + EQUALS + 
               "a." +JDBCNames.ShredderQueueTable.Columns.OBJECT_ID + AND + // where b.OBJECT_ID = a.OBJECT_ID AND
               "b." + JDBCNames.ShredderQueueTable.Columns.QUEUE_ID + " != " 
               + "a." + JDBCNames.ShredderQueueTable.Columns.QUEUE_ID + CLOSE_PAREN + 
               " as MIN_" + JDBCNames.ShredderQueueTable.Columns.QUEUE_ID 
               +FROM + JDBCNames.ShredderQueueTable.TABLE_NAME + " a " +
               "ORDER BY " + 
               JDBCNames.ShredderQueueTable.Columns.OBJECT_ID; // order by objectID
            
    
    // Retrieves the model IDs that are to be re-queued for shredding.
    public static final String SELECT_MODELS_TO_REQUEUE =     
       SELECT + JDBCNames.ReQueueToShredView.ALL_COLUMNS_COMMA_DELIMITED + 
       FROM + JDBCNames.ReQueueToShredView.TABLE_NAME;

    /**
     * Produces "INSERT  INTO <table> VALUES (?, ?, ...)" with one placeholder per entry in
     * ALL_COLUMNS_LIST. The number of bound values must equal that list's size and follow the
     * table's column order. Every INSERT field in this class is built the same way. Java allows
     * their static initializers to call the static method addParamChars even though it is declared
     * further down.
     */
    public static String INSERT_SHREDQUEUE_TABLE = new StringBuffer(INSERT +
                                                             INTO +
                                                             JDBCNames.ShredderQueueTable.TABLE_NAME +
                                                             VALUES +
                                                             OPEN_PAREN +
                                                             addParamChars(JDBCNames.ShredderQueueTable.ALL_COLUMNS_LIST.size()) +
                                                             CLOSE_PAREN).toString();

    /**
     * Moves a queue entry to a new queue ID and transaction ID. SET takes the new QUEUE_ID and
     * TXN_ID, and the WHERE placeholder takes the current QUEUE_ID. Binding 15, 42 and 10 changes
     * the row whose QUEUE_ID is 10 to QUEUE_ID 15 with TXN_ID 42.
     */
    public static class UpdateQueueIDs {
        public static final String SQL = UPDATE + JDBCNames.ShredderQueueTable.TABLE_NAME +
                                         SET + JDBCNames.ShredderQueueTable.Columns.QUEUE_ID + EQUALS + PARAMETER_CHAR +
                                         COMMA + JDBCNames.ShredderQueueTable.Columns.TXN_ID + EQUALS + PARAMETER_CHAR +
                                         WHERE +
                                         JDBCNames.ShredderQueueTable.Columns.QUEUE_ID + EQUALS + PARAMETER_CHAR;

        /**
         * QUEUE_ID appears twice: as the new value at position 1 and as the match key at position
         * 3. Exchanging those bindings would update a different row, or none at all.
         */
        public static final int QUEUEID_SET_PARAM_INDEX = 1;
        public static final int TXN_ID_SET_PARAM_INDEX = 2;
        public static final int QUEUEID_WHERE_PARAM_INDEX = 3;
    }

    /**
     * Deletes every queue row tagged with the bound transaction ID, whatever object the row refers
     * to.
     */
    public static final String DELETE_FROM_SHREDQUEUE_TABLE = DELETE + FROM + JDBCNames.ShredderQueueTable.TABLE_NAME + WHERE +
                                                              JDBCNames.ShredderQueueTable.Columns.TXN_ID + EQUALS + PARAMETER_CHAR;

    static {
        // Static initializers run in textual order, so this block sees the INSERT fields already
        // assigned. Placed above them, it would pass nulls, which Properties, being a Hashtable,
        // rejects with a NullPointerException. Only six inserts are registered here; the
        // transaction, models and shred queue inserts are reachable only through their fields.
        STATIC_INSERTS.setProperty(JDBCTranslator.RELATIONSHIPS_TABLE_INSERT_SQL_KEY, JDBCTranslator.INSERT_RELATIONSIPS_TABLE);
        STATIC_INSERTS.setProperty(JDBCTranslator.INDEX_TABLE_INSERT_SQL_KEY, JDBCTranslator.INSERT_INDEX_TABLE);
        STATIC_INSERTS.setProperty(JDBCTranslator.FEATURES_TABLE_INSERT_SQL_KEY, JDBCTranslator.INSERT_FEATURES_TABLE);
        STATIC_INSERTS.setProperty(JDBCTranslator.METAMODELS_TABLE_INSERT_SQL_KEY, JDBCTranslator.INSERT_METAMODELS_TABLE);
        STATIC_INSERTS.setProperty(JDBCTranslator.METACLASSES_TABLE_INSERT_SQL_KEY, JDBCTranslator.INSERT_METACLASS_TABLE);
        STATIC_INSERTS.setProperty(JDBCTranslator.MDL_METAMODEL_TABLE_INSERT_SQL_KEY, JDBCTranslator.INSERT_MDL_METAMODEL_INTERSECT_TABLE);
    }


    /**
     * The List of DELETE statements that erase all records from the DDCommon tables,
     * in the order in which they are to be executed.
     */
    public static List CLEAN_DELETE_SQL_STATEMENTS;

    static {
        // ArrayList keeps insertion order, so iterating the list runs the deletes in this
        // sequence: relationships, index, features, metaclasses, model-metamodel intersect,
        // metamodels, models and finally transactions. None of these statements has a WHERE
        // clause, so each empties its whole table.
        CLEAN_DELETE_SQL_STATEMENTS = new ArrayList();
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_RELATIONSHIPS_TABLE);
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_INDEX_TABLE);
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_FTRES_TABLE);
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_METACLS_TABLE);
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_MTAMDL_MDL_INTERSECT_TABLE);
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_MTAMDLS_TABLE);
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_MDLS_TABLE);
        CLEAN_DELETE_SQL_STATEMENTS.add(DELETE_ALL_FROM_TXNS_TABLE);
    }

    /**
     * Construct the SQL statement which contains the specified number of parameter character. The returned string will contain the
     * SQL parameter characters the specified number of times.
     * 
     * @param numOfParams the number of parameters that are needed
     * @return the String containing the appropriate parameters
     */
    public static String addParamChars( int numOfParams ) {
        // Starting from the empty string handles the edge cases: for a count of zero or less, the
        // loop body never runs and "" is returned, giving "VALUES ()" in an INSERT.
        String result = ""; //$NON-NLS-1$

        // Append one parameter character per iteration
        for (int i = 0; i < numOfParams; ++i) {
            // Each pass adds one '?'. With numOfParams = 3 the result grows to "?, ", then "?, ?,
            // ", then "?, ?, ?".
            result += PARAMETER_CHAR;

            // A separator follows every placeholder except the last one, so nothing dangles before
            // the CLOSE_PAREN that the INSERT builders append.
            if (i < (numOfParams - 1)) {
                result += COMMA; // add a comma if needed
            }
        }
        return result;
    }

}
