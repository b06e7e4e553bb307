/*
 * Gives a primary key its ordered list of key columns; the list only refers to columns that a
 * table owns.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.PrimaryKey;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class PrimaryKeyImpl extends RelationalEntityImpl implements PrimaryKey {

    public PrimaryKeyImpl( final EClass eClass ) {
        super(eClass);
    }

    public EList getColumns() {
        return getList("columns"); //$NON-NLS-1$
    }
}
