/*
 * Gives a schema its containment list of tables; a table added here leaves any catalog or schema
 * that held it before.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.Schema;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class SchemaImpl extends RelationalEntityImpl implements Schema {

    public SchemaImpl( final EClass eClass ) {
        super(eClass);
    }

    public EList getTables() {
        return getList("tables"); //$NON-NLS-1$
    }
}
