/*
 * Gives an index its key columns, inherited from ColumnSetKey and not owned by it, and its unique
 * flag.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.Index;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class IndexImpl extends RelationalEntityImpl implements Index {

    public IndexImpl( final EClass eClass ) {
        super(eClass);
    }

    public EList getColumns() {
        return getList("columns"); //$NON-NLS-1$
    }

    /**
     * Reports false until set, from the default literal "false".
     */
    public boolean isUnique() {
        return getBoolean("unique"); //$NON-NLS-1$
    }

    public void setUnique( final boolean unique ) {
        set("unique", Boolean.valueOf(unique)); //$NON-NLS-1$
    }
}
