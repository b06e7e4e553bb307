/*
 * Gives a view its columns through the "columns" feature that Table declares and View inherits, as
 * a live containment list.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.View;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class ViewImpl extends RelationalEntityImpl implements View {

    public ViewImpl( final EClass eClass ) {
        super(eClass);
    }

    public EList getColumns() {
        return getList("columns"); //$NON-NLS-1$
    }
}
