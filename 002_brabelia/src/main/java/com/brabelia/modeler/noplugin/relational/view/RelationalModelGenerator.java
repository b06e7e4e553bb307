package com.brabelia.modeler.noplugin.relational.view;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ColumnSetKey;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.modeler.noplugin.relational.data.ColumnData;
import com.brabelia.modeler.noplugin.relational.data.ForeignKeyData;
import com.brabelia.modeler.noplugin.relational.data.PrimaryKeyData;
import com.brabelia.modeler.noplugin.relational.data.VirtualTableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Makes a relational model of virtual tables, each defined by a query, and adds keys to it. The
 * model is the XMI file "&lt;model name&gt;.xmi" in the current folder.
 */
public class RelationalModelGenerator {

    private static final String MODEL_EXTENSION = "xmi"; //$NON-NLS-1$

    private final ResourceSet resourceSet = new ResourceSetImpl();

    public RelationalModelGenerator() {
        // Maps the .xmi extension to XMI resources within this resource set, so createResource can
        // make one without a global registration.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(MODEL_EXTENSION, new XMIResourceFactoryImpl());
    }

    /**
     * Makes and saves the model of the given virtual tables.
     * @param tables the {@link VirtualTableData} of the tables; a table given no columns gets the
     * columns that its query selects
     * @return the resource of the model
     */
    public Resource generateViewModel( String modelName, List tables ) throws Exception {
        // A relative file URI: "orders" gives orders.xmi in the current folder.
        Resource resource = resourceSet.createResource(URI.createFileURI(modelName + '.' + MODEL_EXTENSION));
        for (Iterator iter = tables.iterator(); iter.hasNext();) {
            VirtualTableData data = (VirtualTableData)iter.next();
            BaseTable table = RelationalFactory.eINSTANCE.createBaseTable();
            init(table, data.getName(), data.getNameInSource());
            table.setSupportsUpdate(data.isSupportsUpdate());
            table.setSelectSql(data.getSql());
            List columns = data.getColumns();
            // Derived columns get no name in source and no native type.
            if (columns == null) {
                columns = new ArrayList();
                for (Iterator names = getSelectedColumnNames(data.getSql()).iterator(); names.hasNext();) {
                    columns.add(new ColumnData((String)names.next(), null, null));
                }
            }
            for (Iterator colIter = columns.iterator(); colIter.hasNext();) {
                ColumnData columnData = (ColumnData)colIter.next();
                Column column = RelationalFactory.eINSTANCE.createColumn();
                init(column, columnData.getName(), columnData.getNameInSource());
                column.setNativeType(columnData.getNativeType());
                table.getColumns().add(column);
            }
            // Tables become root objects of the resource, which is where findTable looks.
            resource.getContents().add(table);
        }
        // Writes the file; I/O failures propagate.
        resource.save(new HashMap());
        return resource;
    }

    /**
     * Adds keys to the tables of a model. Tables and columns are found by name, ignoring case and
     * the quotes of a quoted name; a key on a table that the model lacks is left out, and a foreign
     * key whose primary key the model lacks refers to none. Primary keys must be added first.
     * @param keys {@link PrimaryKeyData} and {@link ForeignKeyData}
     */
    public void addConstraints( Resource resource, List keys ) {
        // Keys are applied in list order. A foreign key takes its referenced table's primary key
        // as it is now, or null if that key comes later in the list. A second primary key for a
        // table replaces the first.
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            PrimaryKeyData data = (PrimaryKeyData)iter.next();
            BaseTable table = findTable(resource, data.getTableName());
            if (table == null) {
                continue;
            }
            ColumnSetKey key;
            // Checked before the primary key branch, since every ForeignKeyData is also a
            // PrimaryKeyData.
            if (data instanceof ForeignKeyData) {
                ForeignKey fk = RelationalFactory.eINSTANCE.createForeignKey();
                PrimaryKeyData uniqueKeyData = ((ForeignKeyData)data).getUniqueKeyData();
                BaseTable uniqueKeyTable = uniqueKeyData == null ? null : findTable(resource, uniqueKeyData.getTableName());
                if (uniqueKeyTable != null) {
                    fk.setUniqueKey(uniqueKeyTable.getPrimaryKey());
                }
                table.getForeignKeys().add(fk);
                key = fk;
            } else {
                PrimaryKey pk = RelationalFactory.eINSTANCE.createPrimaryKey();
                table.setPrimaryKey(pk);
                key = pk;
            }
            init(key, data.getName(), data.getNameInSource());
            // Columns are looked up among the table's columns. A name not found is skipped, so a
            // key may get fewer columns or none.
            for (Iterator colIter = data.getColumns().iterator(); colIter.hasNext();) {
                Column column = (Column)find(table.getColumns(), ((ColumnData)colIter.next()).getName());
                if (column != null) {
                    key.getColumns().add(column);
                }
            }
        }
    }

    private void init( RelationalEntity entity, String name, String nameInSource ) {
        entity.setName(name);
        if (nameInSource != null) {
            entity.setNameInSource(nameInSource);
        }
    }

    /**
     * Only root objects are searched, and only a BaseTable is returned.
     */
    private BaseTable findTable( Resource resource, String name ) {
        Object table = find(resource.getContents(), name);
        return table instanceof BaseTable ? (BaseTable)table : null;
    }

    /**
     * The first match in list order wins. Only the searched name is unquoted, and it must not be
     * null; entities without a name never match.
     */
    private RelationalEntity find( List entities, String name ) {
        String unquoted = unquote(name);
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            Object entity = iter.next();
            if (entity instanceof RelationalEntity && unquoted.equalsIgnoreCase(((RelationalEntity)entity).getName())) {
                return (RelationalEntity)entity;
            }
        }
        return null;
    }

    /**
     * Strips one pair of single quotes: "'Order Id'" gives "Order Id". A lone "'" stays as it is,
     * and inner quotes are kept.
     */
    private static String unquote( String name ) {
        if (name.length() > 1 && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'') {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    /**
     * @return the names of the columns that the select list of <code>sql</code> gives: each item's
     * alias (after its last "AS") or else the name after its last ".", without quotes
     */
    static List getSelectedColumnNames( String sql ) {
        List names = new ArrayList();
        String upper = sql.toUpperCase();
        // The first "SELECT " in any case starts the list.
        int start = upper.indexOf("SELECT ") + "SELECT ".length(); //$NON-NLS-1$ //$NON-NLS-2$
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // A single quote toggles quoted text, so commas and parentheses inside literals are
            // ignored.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
            // The list ends only at " FROM " with single spaces around it, outside quotes and
            // parentheses. Without one, the last item is never added.
            boolean end = !quoted && depth == 0 && upper.startsWith(" FROM ", i); //$NON-NLS-1$
            if (!quoted && depth == 0 && (c == ',' || end)) {
                String item = sql.substring(start, i).trim();
                int as = item.toUpperCase().lastIndexOf(" AS "); //$NON-NLS-1$
                // Example: "SELECT o.id, o.total AS amount FROM orders" gives "id" and "amount".
                // The last " AS " wins, so "CAST(x AS INT) AS y" gives "y".
                String name = as < 0 ? item.substring(item.lastIndexOf('.') + 1) : item.substring(as + " AS ".length()); //$NON-NLS-1$
                names.add(unquote(name.trim()));
                start = i + 1;
            }
            if (end) {
                break;
            }
        }
        return names;
    }
}
