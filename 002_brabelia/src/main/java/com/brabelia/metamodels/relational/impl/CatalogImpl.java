/*
 * Gives a catalog its two containment lists, schemas and tables, each read from the dynamic object
 * by feature name; adding to either list makes the catalog the container.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.Catalog;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class CatalogImpl extends RelationalEntityImpl implements Catalog {

    public CatalogImpl( final EClass eClass ) {
        super(eClass);
    }

    public EList getSchemas() {
        return getList("schemas"); //$NON-NLS-1$
    }

    public EList getTables() {
        return getList("tables"); //$NON-NLS-1$
    }
}
