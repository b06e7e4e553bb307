/*
 * Gives a foreign key its columns, inherited from ColumnSetKey, and its single uniqueKey reference
 * to a PrimaryKey.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.PrimaryKey;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class ForeignKeyImpl extends RelationalEntityImpl implements ForeignKey {

    public ForeignKeyImpl( final EClass eClass ) {
        super(eClass);
    }

    public EList getColumns() {
        return getList("columns"); //$NON-NLS-1$
    }

    /**
     * uniqueKey is not containment, so setting it leaves the primary key inside its own table; it
     * stays null until set.
     */
    public PrimaryKey getUniqueKey() {
        return (PrimaryKey)get("uniqueKey"); //$NON-NLS-1$
    }

    public void setUniqueKey( final PrimaryKey uniqueKey ) {
        set("uniqueKey", uniqueKey); //$NON-NLS-1$
    }
}
