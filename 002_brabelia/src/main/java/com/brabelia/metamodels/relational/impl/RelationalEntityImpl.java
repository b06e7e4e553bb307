/*
 * Stores all values in the dynamic object and reaches them by feature name: subclasses call get,
 * set, getList, getInt and getBoolean with the names RelationalPackage declares, and each call
 * looks the feature up on the object's own class, so the names must match those exactly.
 */
package com.brabelia.metamodels.relational.impl;

import com.brabelia.metamodels.relational.RelationalEntity;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * A {@link RelationalEntity} whose values are held by the dynamic object, read and written by the
 * names of the features of its class.
 */
public abstract class RelationalEntityImpl extends DynamicEObjectImpl implements RelationalEntity {

    protected RelationalEntityImpl( final EClass eClass ) {
        super(eClass);
    }

    protected Object get( final String feature ) {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    protected void set( final String feature,
                        final Object value ) {
        eSet(eClass().getEStructuralFeature(feature), value);
    }

    protected EList getList( final String feature ) {
        return (EList)get(feature);
    }

    /**
     * The casts hold because the features passed here are EInt and EBoolean attributes with
     * default literals, so an unset value still reads as its default rather than null.
     */
    protected int getInt( final String feature ) {
        return ((Integer)get(feature)).intValue();
    }

    protected boolean getBoolean( final String feature ) {
        return ((Boolean)get(feature)).booleanValue();
    }

    public String getName() {
        return (String)get("name"); //$NON-NLS-1$
    }

    public void setName( final String name ) {
        set("name", name); //$NON-NLS-1$
    }

    public String getNameInSource() {
        return (String)get("nameInSource"); //$NON-NLS-1$
    }

    public void setNameInSource( final String nameInSource ) {
        set("nameInSource", nameInSource); //$NON-NLS-1$
    }

    /**
     * Gives the class name and the name, e.g. "BaseTable ORDERS", or "Column null" for an unnamed
     * column.
     */
    public String toString() {
        return eClass().getName() + ' ' + getName();
    }
}
