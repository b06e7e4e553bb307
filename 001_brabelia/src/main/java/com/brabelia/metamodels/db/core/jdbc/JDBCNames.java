package com.brabelia.metamodels.db.core.jdbc;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The names of the repository tables and their columns, in the order of the columns (the
 * order that the inserts of JDBCTranslator bind their values in). The tables are created by the
 * shipped schema, repository.sql beside this class.
 */
public final class JDBCNames {

    /**
     * No instances; only names, lists and types.
     */
    private JDBCNames() {
    }

    /**
     * ["ID", "URI"] with prefix "a." gives "a.ID, a.URI"; an empty list gives "".
     */
    static String join(List columns, String prefix) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < columns.size(); i++) {
            result.append(i == 0 ? "" : ", ").append(prefix).append(columns.get(i)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result.toString();
    }

    /**
     * An unmodifiable view; any change to the list throws UnsupportedOperationException.
     */
    static List list(String[] columns) {
        return Collections.unmodifiableList(Arrays.asList(columns));
    }

    /**
     * The SQL types of the four columns of each stored ID, in column order (…LGCL_ID, …UUID1,
     * …UUID2, …UUID_STRING).
     */
    private static final int[] ID_TYPES = {Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.VARCHAR};

    /**
     * Concatenates the parts in order: {A, B} and {C} give {A, B, C}. Each types array built from
     * it must match its table's column list one to one, in count and order.
     */
    static int[] types(int[][] parts) {
        int length = 0;
        for (int i = 0; i < parts.length; i++) {
            length += parts[i].length;
        }
        int[] result = new int[length];
        int pos = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, result, pos, parts[i].length);
            pos += parts[i].length;
        }
        return result;
    }

    /** DD_TXN_LOG: one row per request (transaction) of the shredder. */
    public static final class TransactionTable {
        public static final String TABLE_NAME = "DD_TXN_LOG"; //$NON-NLS-1$
        public static final class Columns {
            public static final String ID = "ID"; //$NON-NLS-1$
            public static final String USER_NAME = "USER_NAME"; //$NON-NLS-1$
            public static final String BEGIN_TXN = "BEGIN_TXN"; //$NON-NLS-1$
            public static final String END_TXN = "END_TXN"; //$NON-NLS-1$
            public static final String ACTION = "ACTION"; //$NON-NLS-1$
            public static final String TXN_STATE = "TXN_STATE"; //$NON-NLS-1$
        }
        /**
         * This table has no types array.
         */
        public static final List ALL_COLUMNS_LIST = list(new String[] {Columns.ID, Columns.USER_NAME, Columns.BEGIN_TXN, Columns.END_TXN, Columns.ACTION, Columns.TXN_STATE});
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
    }

    /** DD_MTAMDL: the metamodels (namespaces) seen. */
    public static final class MetamodelsTable {
        public static final String TABLE_NAME = "DD_MTAMDL"; //$NON-NLS-1$
        public static final List ALL_COLUMNS_LIST = list(new String[] {"ID", "URI", "DISPLAY_NAME"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
    }

    /** DD_MTACLS_TYPE: the metaclasses seen. */
    public static final class MetaclassTable {
        public static final String TABLE_NAME = "DD_MTACLS_TYPE"; //$NON-NLS-1$
        public static final List ALL_COLUMNS_LIST = list(new String[] {"ID", "MTACLS_URI", "MTAMDL_ID", "DISPLAY_NAME"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
    }

    /** DD_FTRE: the features of metaclasses seen. */
    public static final class FeaturesTable {
        public static final String TABLE_NAME = "DD_FTRE"; //$NON-NLS-1$
        public static final class Columns {
            /**
             * The constant's name differs from the column it names, "FTRE_URI".
             */
            public static final String METACLASS_FEATURE_URI = "FTRE_URI"; //$NON-NLS-1$
        }
        public static final List ALL_COLUMNS_LIST = list(new String[] {"ID", Columns.METACLASS_FEATURE_URI, "MTACLS_TYPE_ID", "MTAMDL_ID"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
    }

    /** DD_MDL: one row per shredded model. */
    public static final class ModelsTable {
        public static final String TABLE_NAME = "DD_MDL"; //$NON-NLS-1$
        public static final class Columns {
            public static final String LGCL_ID = "LGCL_ID"; //$NON-NLS-1$
            public static final String UUID1 = "UUID1"; //$NON-NLS-1$
            public static final String UUID2 = "UUID2"; //$NON-NLS-1$
            public static final String UUID_STRING = "UUID_STRING"; //$NON-NLS-1$
            public static final String NAME = "NAME"; //$NON-NLS-1$
            public static final String TXN_ID = "TXN_ID"; //$NON-NLS-1$
            public static final String VERSION = "VERSION"; //$NON-NLS-1$
        }
        /**
         * The first four columns are one ID, typed by ID_TYPES.
         */
        public static final List ALL_COLUMNS_LIST = list(new String[] {Columns.LGCL_ID, Columns.UUID1, Columns.UUID2, Columns.UUID_STRING, Columns.NAME, Columns.TXN_ID, Columns.VERSION});
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
        /**
         * 4 ID types plus NAME, TXN_ID, VERSION make 7, one per column.
         */
        public static final int[] ALL_COLUMNS_SQLTYPE = types(new int[][] {ID_TYPES, {Types.VARCHAR, Types.BIGINT, Types.VARCHAR}});
    }

    /** DD_INDEX: one row per model element, naming the detail table that holds its values. */
    public static final class ObjectIndexTable {
        public static final String TABLE_NAME = "DD_INDEX"; //$NON-NLS-1$
        public static final class Columns {
            public static final String TXN_ID = "TXN_ID"; //$NON-NLS-1$
        }
        /**
         * Three four-column IDs: the element's own, its model's (MDL_) and its parent's (PARENT_).
         */
        public static final List ALL_COLUMNS_LIST = list(new String[] {"LGCL_ID", "UUID1", "UUID2", "UUID_STRING", "NAME", "DETAIL_TBLE_NME", "VIRTUAL_TBLE_NME", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            "MDL_LGCL_ID", "MDL_UUID1", "MDL_UUID2", "MDL_UUID_STRING", "MTACLS_TYPE_ID", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            "PARENT_LGCL_ID", "PARENT_UUID1", "PARENT_UUID2", "PARENT_UUID_STRING", Columns.TXN_ID}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
        /**
         * 4 + 3 table names + 4 model ID + MTACLS_TYPE_ID + 4 parent ID + TXN_ID make 17, one per
         * column.
         */
        public static final int[] ALL_COLUMNS_SQLTYPE = types(new int[][] {ID_TYPES, {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR}, ID_TYPES, {Types.BIGINT}, ID_TYPES, {Types.BIGINT}});
    }

    /** DD_RELATIONSHIPS: one row per reference from one element to another. */
    public static final class RelationshipsTable {
        public static final String TABLE_NAME = "DD_RELATIONSHIPS"; //$NON-NLS-1$
        public static final class Columns {
            public static final String TXN_ID = "TXN_ID"; //$NON-NLS-1$
        }
        /**
         * REFERRER_ and REFEREE_ each hold a full four-column ID.
         */
        public static final List ALL_COLUMNS_LIST = list(new String[] {"REFERRER_LGCL_ID", "REFERRER_UUID1", "REFERRER_UUID2", "REFERRER_UUID_STRING", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "REFEREE_LGCL_ID", "REFEREE_UUID1", "REFEREE_UUID2", "REFEREE_UUID_STRING", "REF_POSITION", "FTRE_ID", Columns.TXN_ID}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
        /**
         * Two IDs of 4, then REF_POSITION (INTEGER), FTRE_ID and TXN_ID make 11.
         */
        public static final int[] ALL_COLUMNS_SQLTYPE = types(new int[][] {ID_TYPES, ID_TYPES, {Types.INTEGER, Types.BIGINT, Types.BIGINT}});
    }

    /** DD_MDL_MTAMDL: the metamodels each model uses. */
    public static final class ModelMetamodelIntersectTable {
        public static final String TABLE_NAME = "DD_MDL_MTAMDL"; //$NON-NLS-1$
        public static final class Columns {
            public static final String TXN_ID = "TXN_ID"; //$NON-NLS-1$
        }
        public static final List ALL_COLUMNS_LIST = list(new String[] {"MDL_LGCL_ID", "MDL_UUID1", "MDL_UUID2", "MDL_UUID_STRING", "MTAMDL_ID", Columns.TXN_ID}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
        /**
         * A 4-column model ID, then MTAMDL_ID and TXN_ID make 6.
         */
        public static final int[] ALL_COLUMNS_SQLTYPE = types(new int[][] {ID_TYPES, {Types.BIGINT, Types.BIGINT}});
    }

    /** DD_SHREDQUEUE: the requests waiting to be shredded, per model. */
    public static final class ShredderQueueTable {
        public static final String TABLE_NAME = "DD_SHREDQUEUE"; //$NON-NLS-1$
        public static final class Columns {
            public static final String QUEUE_ID = "QUEUE_ID"; //$NON-NLS-1$
            public static final String OBJECT_ID = "OBJECT_ID"; //$NON-NLS-1$
            public static final String TXN_ID = "TXN_ID"; //$NON-NLS-1$
        }
        /**
         * This table has no types array.
         */
        public static final List ALL_COLUMNS_LIST = list(new String[] {Columns.QUEUE_ID, "UUID1", "UUID2", Columns.OBJECT_ID, "NAME", "VERSION", "PATH", "ACTION", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            Columns.TXN_ID, "USER_NAME", "QUEUE_DATE"}); //$NON-NLS-1$ //$NON-NLS-2$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
        /**
         * The same columns, each prefixed with "a.", for a query that aliases the table as a:
         * "a.QUEUE_ID, a.UUID1, …".
         */
        public static final String ALL_COLUMNS_COMMA_DELIMITED_USING_AS = join(ALL_COLUMNS_LIST, "a."); //$NON-NLS-1$
    }

    /** ReQueueToShredView: the models to shred again (UUID1, UUID2, NAME, PATH, VERSION, TXN_ID, ACTION). */
    public static final class ReQueueToShredView {
        public static final String TABLE_NAME = "DD_REQUEUE_VIEW"; //$NON-NLS-1$
        public static final List ALL_COLUMNS_LIST = list(new String[] {"UUID1", "UUID2", "NAME", "PATH", "VERSION", "TXN_ID", "ACTION"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        public static final String ALL_COLUMNS_COMMA_DELIMITED = join(ALL_COLUMNS_LIST, ""); //$NON-NLS-1$
    }
}
