/*
 * Reads and writes a base table's features, namely its inherited columns, its single primary key,
 * its contained foreign keys and indexes, supportsUpdate and selectSql, through the by-name
 * accessors of RelationalEntityImpl.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.PrimaryKey;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class BaseTableImpl extends RelationalEntityImpl implements BaseTable {

    public BaseTableImpl( final EClass eClass ) {
        super(eClass);
    }

    /**
     * "columns" is declared on Table in RelationalPackage and found here through inheritance; the
     * returned list is live, so adding a Column to it makes this table its container.
     */
    public EList getColumns() {
        return getList("columns"); //$NON-NLS-1$
    }

    public PrimaryKey getPrimaryKey() {
        return (PrimaryKey)get("primaryKey"); //$NON-NLS-1$
    }

    /**
     * The feature holds one value, so a second call replaces the earlier key.
     */
    public void setPrimaryKey( final PrimaryKey primaryKey ) {
        set("primaryKey", primaryKey); //$NON-NLS-1$
    }

    public EList getForeignKeys() {
        return getList("foreignKeys"); //$NON-NLS-1$
    }

    public EList getIndexes() {
        return getList("indexes"); //$NON-NLS-1$
    }

    /**
     * A table whose flag was never set reports true, from the default literal "true".
     */
    public boolean isSupportsUpdate() {
        return getBoolean("supportsUpdate"); //$NON-NLS-1$
    }

    public void setSupportsUpdate( final boolean supportsUpdate ) {
        set("supportsUpdate", Boolean.valueOf(supportsUpdate)); //$NON-NLS-1$
    }

    public String getSelectSql() {
        return (String)get("selectSql"); //$NON-NLS-1$
    }

    public void setSelectSql( final String selectSql ) {
        set("selectSql", selectSql); //$NON-NLS-1$
    }
}
