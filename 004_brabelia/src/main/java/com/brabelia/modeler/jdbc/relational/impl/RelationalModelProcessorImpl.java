/*
 * Turns the selected table nodes of a JdbcDatabaseImpl into relational model objects inside a
 * resource. execute first walks the node tree to collect the selected tables, then builds each
 * table in the owner list that getOwnerList chooses. For base tables it also builds the columns,
 * the primary key and, when included, the indexes, and it records the columns by source name in a
 * map per table. Foreign keys are added in a second pass, once every table exists, so that a key
 * can point at the primary key of any table imported in the same run. Failures become an ERROR
 * status instead of being thrown.
 */
package com.brabelia.modeler.jdbc.relational.impl;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Catalog;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ColumnSetKey;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.RelationalPackage;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.metamodels.relational.util.RelationalTypeMappingImpl;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.jdbc.CaseConversion;
import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.SourceNames;
import com.brabelia.modeler.jdbc.metadata.Includes;
import com.brabelia.modeler.jdbc.metadata.JdbcNode;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcDatabaseImpl;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcNodeImpl;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Builds the relational model of the selected nodes of a source database in a resource. The
 * processors named in importProcessors.xml extend this class.
 * <p>
 * Each selected table of an included type becomes a table (a view for the type VIEW) with its
 * columns, typed through the type mapping, its primary key and, as the database's includes say,
 * its indexes and its foreign keys, which refer to the primary keys of the tables imported with it.
 * The tables are put in a catalog and a schema of the model where the settings say so, else at the
 * root of the resource; names are converted and source names recorded as the settings say.
 * </p>
 */
public class RelationalModelProcessorImpl {

    /** The code of the status of an import in which no table is selected. */
    public static final int NOTHING_SELECTED = 3;

    /**
     * May stay null; columns then get a native type but no datatype.
     */
    private RelationalTypeMappingImpl typeMapping;
    private DatatypeManager datatypeManager;
    private boolean moveRatherThanCopyAdds;

    public RelationalModelProcessorImpl() {
    }

    /**
     * @param typeMapping maps the source's JDBC types to datatypes
     */
    public void setTypeMapping( RelationalTypeMappingImpl typeMapping ) {
        this.typeMapping = typeMapping;
    }

    public void setDatatypeManager( DatatypeManager datatypeManager ) {
        this.datatypeManager = datatypeManager;
    }

    /**
     * @param moveRatherThanCopyAdds true if new model objects may be moved into the resource
     * rather than copied
     */
    public void setMoveRatherThanCopyAdds( boolean moveRatherThanCopyAdds ) {
        this.moveRatherThanCopyAdds = moveRatherThanCopyAdds;
    }

    /**
     * Builds the model of the selected nodes of <code>db</code> in <code>resource</code>.
     * @return the result; its code is {@link #NOTHING_SELECTED} when no node is selected
     */
    public IStatus execute( Resource resource,
                            Container container,
                            JdbcDatabaseImpl db,
                            JdbcImportSettings settings,
                            IProgressMonitor monitor ) {
        // The order of steps matters: every table must be in the tables map before any foreign key
        // is added, because findTable looks up referenced tables only in that map.
        try {
            Includes includes = db.getIncludes();
            List nodes = new ArrayList();
            // Reading children here may query the database for the first time, since nodes read
            // their children lazily.
            collectTables(db, includes.getIncludedTableTypes(), nodes);
            // Nothing has been added to the resource at this point, so a WARNING with code
            // NOTHING_SELECTED leaves the model unchanged.
            if (nodes.isEmpty()) {
                return new Status(IStatus.WARNING, ModelerCore.PLUGIN_ID, NOTHING_SELECTED,
                                  ModelerCore.Util.getString("RelationalModelProcessorImpl.nothingSelected"), null); //$NON-NLS-1$
            }
            DatabaseMetaData md = db.getDatabaseMetaData();
            // Keeps tables in the order they were collected, so foreign keys are added in that
            // order and findTable returns the first match in that order.
            Map tables = new LinkedHashMap();
            Map columnsByTable = new HashMap();
            for (Iterator iter = nodes.iterator(); iter.hasNext();) {
                JdbcNodeImpl node = (JdbcNodeImpl)iter.next();
                // Maps each source column name, before any case conversion, to its Column. The key
                // builders use this map to resolve column names from metadata rows.
                Map columns = new HashMap();
                // Each table is added to the resource before its columns are read, so a failure
                // partway through leaves the tables built so far in the model.
                tables.put(node, createTable(md, node, getOwnerList(resource, node, settings), settings, includes, columns));
                columnsByTable.put(node, columns);
            }
            // Only base tables get foreign keys; views are skipped.
            if (includes.isIncludeForeignKeys()) {
                for (Iterator iter = tables.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    if (entry.getValue() instanceof BaseTable) {
                        addForeignKeys(md, (JdbcNodeImpl)entry.getKey(), (BaseTable)entry.getValue(), (Map)columnsByTable.get(entry.getKey()),
                                       tables, settings);
                    }
                }
            }
            // The count in the message is tables.size(), so views count alongside base tables.
            return new Status(IStatus.OK, ModelerCore.PLUGIN_ID, 0,
                              ModelerCore.Util.getString("RelationalModelProcessorImpl.imported", Integer.valueOf(tables.size())), null); //$NON-NLS-1$
        } catch (Exception e) {
            // Any exception, including a JdbcException raised while reading children, ends up
            // here; objects already added to the resource stay in it.
            return new Status(IStatus.ERROR, ModelerCore.PLUGIN_ID, 0,
                              ModelerCore.Util.getString("RelationalModelProcessorImpl.cannotImport", e.getMessage()), e); //$NON-NLS-1$
        }
    }

    /**
     * Adds the selected tables of the included types below the node, descending only where
     * something is selected.
     */
    private void collectTables( JdbcNodeImpl node,
                                String[] types,
                                List result ) throws Exception {
        // A table child is taken only if it is selected and its type is listed. Any other child is
        // descended into only when it or something below it is selected. For example, if /C1/S1
        // was selected, containsSelection on /C1 is true because /C1 is a prefix of /C1/S1, and
        // table /C1/S1/T1 is selected through its ancestor S1.
        JdbcNode[] children = node.getChildren();
        for (int i = 0; i < children.length; ++i) {
            JdbcNodeImpl child = (JdbcNodeImpl)children[i];
            if (child.getKind() == JdbcNodeImpl.TABLE) {
                // A table whose type is null is left out whenever a list of types is given, unless
                // that list itself contains null.
                if (child.isSelected() && (types == null || Arrays.asList(types).contains(child.getTableType()))) {
                    result.add(child);
                }
            } else if (child.containsSelection()) {
                collectTables(child, types, result);
            }
        }
    }

    /**
     * @return the list the table of the node goes in: that of its schema or catalog in the model,
     * created if needed, or the resource's contents
     */
    private EList getOwnerList( Resource resource,
                                JdbcNodeImpl node,
                                JdbcImportSettings settings ) {
        // Tables go to the resource root unless a catalog or schema is to be created for them.
        EList list = resource.getContents();
        String catalog = node.getCatalogName();
        String schema = node.getSchemaName();
        // A schema level is used only when the settings ask for one and the node actually lies in
        // a schema.
        boolean schemas = settings.isCreateSchemasInModel() && schema != null;
        if (settings.isCreateCatalogsInModel() && catalog != null) {
            Catalog owner = (Catalog)findOrCreate(list, RelationalPackage.eINSTANCE.getCatalog(), catalog, settings);
            // Inside a catalog, the next list is the catalog's schemas when a schema follows;
            // otherwise the table goes straight into the catalog's tables.
            list = (schemas ? owner.getSchemas() : owner.getTables());
        }
        // The schema is found or created in whichever list was chosen above. For example, with
        // catalogs off and schemas on, /C1/S1/T1 puts schema S1 at the resource root and the table
        // in S1's tables.
        if (schemas) {
            list = ((Schema)findOrCreate(list, RelationalPackage.eINSTANCE.getSchema(), schema, settings)).getTables();
        }
        return list;
    }

    private RelationalEntity findOrCreate( EList list,
                                           EClass eClass,
                                           String sourceName,
                                           JdbcImportSettings settings ) {
        // Lookups compare the converted name, since model names are stored converted. With
        // TO_UPPERCASE, the source names sales and SALES both resolve to one object named SALES.
        String name = convertCase(sourceName, settings);
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            // Only objects of the requested EClass match, so a catalog and a schema may share a
            // name in the same list.
            if (eClass.isInstance(obj) && name.equals(((RelationalEntity)obj).getName())) {
                return (RelationalEntity)obj;
            }
        }
        RelationalEntity entity = (RelationalEntity)RelationalFactory.eINSTANCE.create(eClass);
        // A catalog or schema has no qualifier, so its source name is passed as both the plain and
        // the qualified name.
        setNames(entity, sourceName, sourceName, settings);
        list.add(entity);
        return entity;
    }

    private String convertCase( String name,
                                JdbcImportSettings settings ) {
        CaseConversion conversion = settings.getConvertCaseInModel();
        // A null name or a null conversion leaves the name unchanged, and so does any conversion
        // other than the two tested below.
        if (name == null || conversion == null) {
            return name;
        } else if (conversion == CaseConversion.TO_UPPERCASE) {
            return name.toUpperCase();
        } else if (conversion == CaseConversion.TO_LOWERCASE) {
            return name.toLowerCase();
        }
        return name;
    }

    /**
     * Sets the model name and, unless the settings want no source names, the source name: the
     * qualified one where the settings want fully qualified names.
     */
    private void setNames( RelationalEntity entity,
                           String name,
                           String qualifiedName,
                           JdbcImportSettings settings ) {
        entity.setName(convertCase(name, settings));
        // Any SourceNames value other than the two tested here leaves nameInSource unset.
        SourceNames sourceNames = settings.getGenerateSourceNamesInModel();
        if (sourceNames == SourceNames.UNQUALIFIED) {
            entity.setNameInSource(name);
        } else if (sourceNames == SourceNames.FULLY_QUALIFIED) {
            entity.setNameInSource(qualifiedName);
        }
    }

    private Table createTable( DatabaseMetaData md,
                               JdbcNodeImpl node,
                               EList owner,
                               JdbcImportSettings settings,
                               Includes includes,
                               Map columns ) throws SQLException {
        String catalog = node.getCatalogName();
        String schema = node.getSchemaName();
        String name = node.getName();
        // The VIEW test ignores case; every other table type, including null, becomes a BaseTable.
        Table table = ("VIEW".equalsIgnoreCase(node.getTableType()) ? (Table)RelationalFactory.eINSTANCE.createView() //$NON-NLS-1$
                                                                     : RelationalFactory.eINSTANCE.createBaseTable());
        // Builds the qualified source name from the parts that are present; for example, a table
        // T1 in schema S1 with no catalog gives S1.T1.
        StringBuffer qualified = new StringBuffer();
        if (catalog != null) {
            qualified.append(catalog).append('.');
        }
        if (schema != null) {
            qualified.append(schema).append('.');
        }
        setNames(table, name, qualified.append(name).toString(), settings);
        owner.add(table);

        // The table name, and the schema where given, are patterns to getColumns, so rows of other
        // tables may come back; isRowOf filters them out.
        ResultSet rs = md.getColumns(catalog, schema, name, "%"); //$NON-NLS-1$
        try {
            while (rs.next()) {
                if (!isRowOf(rs, 2, schema, 3, name)) {
                    continue;
                }
                Column column = RelationalFactory.eINSTANCE.createColumn();
                // The columns read follow getColumns: 4 is COLUMN_NAME, 5 DATA_TYPE, 6 TYPE_NAME,
                // 7 COLUMN_SIZE, 9 DECIMAL_DIGITS and 11 NULLABLE.
                String columnName = rs.getString(4);
                setNames(column, columnName, columnName, settings);
                int type = rs.getInt(5);
                column.setNativeType(rs.getString(6));
                if (typeMapping != null) {
                    column.setType(typeMapping.getDatatype(type));
                }
                // Numeric types take precision from COLUMN_SIZE and scale from DECIMAL_DIGITS; all
                // other types take length from COLUMN_SIZE. An SQL NULL reads as 0 through getInt.
                if (isNumeric(type)) {
                    column.setPrecision(rs.getInt(7));
                    column.setScale(rs.getInt(9));
                } else {
                    column.setLength(rs.getInt(7));
                }
                // columnNullableUnknown counts as nullable; only columnNoNulls makes a column not
                // nullable.
                column.setNullable(rs.getInt(11) != DatabaseMetaData.columnNoNulls);
                table.getColumns().add(column);
                // If two rows share a column name, both columns go into the table, but the map
                // keeps only the later one for key lookups.
                columns.put(columnName, column);
            }
        } finally {
            rs.close();
        }
        // Views get no primary key and no indexes.
        if (table instanceof BaseTable) {
            addPrimaryKey(md, node, (BaseTable)table, columns, settings);
            if (includes.isIncludeIndexes()) {
                addIndexes(md, node, (BaseTable)table, columns, settings, includes);
            }
        }
        return table;
    }

    /**
     * @return true if the row's schema and table name columns hold the schema (where given) and the
     * name, which the driver may have matched as patterns
     */
    private static boolean isRowOf( ResultSet rs,
                                    int schemaColumn,
                                    String schema,
                                    int nameColumn,
                                    String name ) throws SQLException {
        // The comparison is exact and case-sensitive, so a table named A_B does not take the rows
        // of a table named AXB, even though the pattern matched them. The catalog is not compared.
        return (schema == null || schema.equals(rs.getString(schemaColumn))) && name.equals(rs.getString(nameColumn));
    }

    /**
     * Only integer and floating-point types count as numeric; BIT, CHAR and every other type get a
     * length instead.
     */
    private static boolean isNumeric( int type ) {
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    private void addPrimaryKey( DatabaseMetaData md,
                                JdbcNodeImpl node,
                                BaseTable table,
                                Map columns,
                                JdbcImportSettings settings ) throws SQLException {
        // Keyed by KEY_SEQ (column 5), so the key columns follow their position in the key
        // whatever order the rows arrive in. For example, rows (A, 2) and (B, 1) give the order B,
        // A.
        Map keyColumns = new TreeMap();
        String keyName = null;
        ResultSet rs = md.getPrimaryKeys(node.getCatalogName(), node.getSchemaName(), node.getName());
        try {
            while (rs.next()) {
                // If a key column was not imported, columns.get returns null here; setKey drops
                // it.
                keyColumns.put(Integer.valueOf(rs.getInt(5)), columns.get(rs.getString(4)));
                // Takes PK_NAME (column 6) from each row, so the value from the last row wins.
                keyName = rs.getString(6);
            }
        } finally {
            rs.close();
        }
        // A table whose metadata reports no key rows gets no primary key.
        if (!keyColumns.isEmpty()) {
            PrimaryKey key = RelationalFactory.eINSTANCE.createPrimaryKey();
            setKey(key, keyName, keyColumns.values(), settings);
            table.setPrimaryKey(key);
        }
    }

    private void setKey( ColumnSetKey key,
                         String name,
                         Collection columns,
                         JdbcImportSettings settings ) {
        // A null name leaves the key with neither a model name nor a source name.
        if (name != null) {
            setNames(key, name, name, settings);
        }
        for (Iterator iter = columns.iterator(); iter.hasNext();) {
            Object column = iter.next();
            if (column != null) {
                key.getColumns().add(column);
            }
        }
    }

    /**
     * Groups the rows of getIndexInfo by INDEX_NAME into one Index each, adding columns in the
     * order the driver returns the rows; ORDINAL_POSITION is not read.
     */
    private void addIndexes( DatabaseMetaData md,
                             JdbcNodeImpl node,
                             BaseTable table,
                             Map columns,
                             JdbcImportSettings settings,
                             Includes includes ) throws SQLException {
        // Scoped to this table, so indexes with the same name on different tables stay separate.
        Map indexes = new LinkedHashMap();
        ResultSet rs = md.getIndexInfo(node.getCatalogName(), node.getSchemaName(), node.getName(),
                                       includes.isUniqueIndexesOnly(), includes.isApproximateIndexes());
        try {
            while (rs.next()) {
                String name = rs.getString(6);
                // Rows with a null INDEX_NAME, and rows of type tableIndexStatistic (column 7),
                // describe no index and are skipped.
                if (name == null || rs.getShort(7) == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                Index index = (Index)indexes.get(name);
                if (index == null) {
                    index = RelationalFactory.eINSTANCE.createIndex();
                    setNames(index, name, name, settings);
                    // Uniqueness is the negation of NON_UNIQUE (column 4), taken from the first
                    // row of each index.
                    index.setUnique(!rs.getBoolean(4));
                    indexes.put(name, index);
                    table.getIndexes().add(index);
                }
                // COLUMN_NAME (column 9); a column that was not imported is left out of the index.
                Object column = columns.get(rs.getString(9));
                if (column != null) {
                    index.getColumns().add(column);
                }
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Adds the table's foreign keys; a key refers to the primary key of its table where that table
     * was imported too.
     */
    private void addForeignKeys( DatabaseMetaData md,
                                 JdbcNodeImpl node,
                                 BaseTable table,
                                 Map columns,
                                 Map tables,
                                 JdbcImportSettings settings ) throws SQLException {
        // Reads the imported keys: column 1 is PKTABLE_CAT, 2 PKTABLE_SCHEM, 3 PKTABLE_NAME, 8
        // FKCOLUMN_NAME, 9 KEY_SEQ and 12 FK_NAME.
        ResultSet rs = md.getImportedKeys(node.getCatalogName(), node.getSchemaName(), node.getName());
        try {
            // Holds the key whose columns are being added, across rows. For example, rows (FK1, 1,
            // A), (FK1, 2, B) and (FK2, 1, C) give FK1 with A and B, and FK2 with C. The first row
            // always starts a key, whatever its sequence number.
            ForeignKey key = null;
            while (rs.next()) {
                // the rows of one key follow each other, the first with sequence number 1
                if (key == null || rs.getInt(9) == 1) {
                    key = RelationalFactory.eINSTANCE.createForeignKey();
                    String name = rs.getString(12);
                    if (name != null) {
                        setNames(key, name, name, settings);
                    }
                    // Only tables imported in this run are searched. Because this pass runs after
                    // every table was built, a key can refer to a table collected after its own.
                    BaseTable referenced = findTable(tables, rs.getString(1), rs.getString(2), rs.getString(3));
                    if (referenced != null) {
                        // Where the referenced table got no primary key, getPrimaryKey gives null
                        // and that null is set.
                        key.setUniqueKey(referenced.getPrimaryKey());
                    }
                    // A key is added even when its referenced table was not found; it then has no
                    // unique key.
                    table.getForeignKeys().add(key);
                }
                Object column = columns.get(rs.getString(8));
                if (column != null) {
                    key.getColumns().add(column);
                }
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Returns the first base table, in import order, whose name equals the given one and whose
     * catalog and schema agree wherever both sides give one. A null on either side matches
     * anything, so (null, S1, ORDERS) finds /C1/S1/ORDERS. Views never match.
     */
    private static BaseTable findTable( Map tables,
                                        String catalog,
                                        String schema,
                                        String name ) {
        for (Iterator iter = tables.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            JdbcNodeImpl node = (JdbcNodeImpl)entry.getKey();
            if (name.equals(node.getName()) && (catalog == null || node.getCatalogName() == null || catalog.equals(node.getCatalogName()))
                && (schema == null || node.getSchemaName() == null || schema.equals(node.getSchemaName()))
                && entry.getValue() instanceof BaseTable) {
                return (BaseTable)entry.getValue();
            }
        }
        return null;
    }

}
